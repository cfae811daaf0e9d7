package unnamed;

import java.util.function.Function;

/**
 * Takes a value out of a piece of a profile: what follows its "Key =" part, or the whole piece when
 * it has none.
 */
public final class TokenMapper implements Function<String, String> {
    @Override
    public String apply(String piece) {
        return piece.substring(piece.indexOf('=') + 1);
    }
}
