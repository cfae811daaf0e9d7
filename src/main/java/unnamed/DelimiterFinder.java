package unnamed;

/**
 * Finds where a profile's values end: at commas and line ends.
 */
public final class DelimiterFinder {
    /**
     * variant: the code passes 1, the only variant there is.
     */
    public DelimiterFinder(int variant) {
    }

    /**
     * The index of the next delimiter at or after from, or -1 when there is none.
     */
    public int next(CharSequence text, int from) {
        for (int index = from; index < text.length(); index++) {
            char c = text.charAt(index);
            if (c == ',' || c == '\n' || c == '\r') {
                return index;
            }
        }
        return -1;
    }
}
