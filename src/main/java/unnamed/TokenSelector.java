package unnamed;

/**
 * Named by the profile summary's pipeline, which does not apply it.
 */
public final class TokenSelector {
    public static final TokenSelector INSTANCE = new TokenSelector();

    private TokenSelector() {
    }
}
