package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class Texts {
    private Texts() {
    }

    /**
     * The text without leading and trailing white space.
     */
    public static CharSequence trim(String text) {
        return text.strip();
    }

    /**
     * The text after the last c, or the whole text when there is no c.
     */
    public static String substringAfterLast(String text, char c) {
        return text.substring(text.lastIndexOf(c) + 1);
    }

    /**
     * The decimal number that the text is, or null when it is none.
     */
    public static Integer toIntOrNull(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The pieces of the text between any of the delimiters, empty pieces kept.
     */
    public static List<String> split(CharSequence text, char[] delimiters) {
        String delimiterText = String.valueOf(delimiters);
        List<String> pieces = new ArrayList<>();
        int start = 0;
        for (int index = 0; index < text.length(); index++) {
            if (delimiterText.indexOf(text.charAt(index)) >= 0) {
                pieces.add(text.subSequence(start, index).toString());
                start = index + 1;
            }
        }
        pieces.add(text.subSequence(start, text.length()).toString());
        return pieces;
    }
}
