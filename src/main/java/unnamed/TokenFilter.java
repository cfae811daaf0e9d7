package unnamed;

/**
 * Named by the profile summary's pipeline, which does not apply it.
 */
public final class TokenFilter {
    public static final TokenFilter INSTANCE = new TokenFilter();

    private TokenFilter() {
    }
}
