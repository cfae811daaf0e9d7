package unnamed;

import java.util.AbstractList;
import java.util.regex.Matcher;

/**
 * The text of each group of a match, group 0 first; a group that took no part is "".
 */
public final class GroupValues extends AbstractList<String> {
    private final Matcher matcher;

    public GroupValues(Matcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public String get(int index) {
        String group = matcher.group(index);
        return group != null ? group : "";
    }

    @Override
    public int size() {
        return matcher.groupCount() + 1;
    }
}
