package unnamed;

import java.util.Objects;
import java.util.regex.Matcher;

public final class MatchSupport {
    private MatchSupport() {
    }

    /**
     * The first match in input at or after from, or null when there is none.
     */
    public static RegexMatch find(Matcher matcher, int from, String input) {
        return matcher.find(from) ? new RegexMatch(matcher) : null;
    }

    /**
     * Equality that takes nulls.
     */
    public static boolean same(String a, String b) {
        return Objects.equals(a, b);
    }
}
