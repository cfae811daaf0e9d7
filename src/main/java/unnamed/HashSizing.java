package unnamed;

public final class HashSizing {
    private HashSizing() {
    }

    /**
     * The initial capacity that holds the given number of entries at the default load factor
     * without a rehash.
     */
    public static int capacityFor(int expectedSize) {
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        return expectedSize < (1 << 30) ? (int) (expectedSize / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }
}
