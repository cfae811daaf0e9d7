package unnamed;

import java.util.List;
import java.util.regex.Matcher;

/**
 * A match that MatchSupport.find found, read through its matcher.
 */
public final class RegexMatch {
    public final Matcher matcher;

    public RegexMatch(Matcher matcher) {
        this.matcher = matcher;
    }

    public List<String> groupValues() {
        return new GroupValues(matcher);
    }
}
