package unnamed;

import java.util.List;
import java.util.stream.Collectors;

public final class ListJoiner {
    private ListJoiner() {
    }

    /**
     * Joins the elements' text. A null separator, prefix or postfix stands for ", ", "" and "".
     * defaults: the code passes 62, for the defaults that it takes.
     */
    public static String join(List<?> list, CharSequence separator, CharSequence prefix, CharSequence postfix,
                              int defaults) {
        return list.stream().map(String::valueOf).collect(Collectors.joining(separator != null ? separator : ", ",
                prefix != null ? prefix : "", postfix != null ? postfix : ""));
    }
}
