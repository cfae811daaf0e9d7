/*
 * Rejects a radix outside Character's digit bounds, 2 to 36, with IllegalArgumentException.
 */
package unnamed;

public final class RadixCheck {
    private RadixCheck() {
    }

    public static void verify(int radix) {
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range 2..36");
        }
    }
}
