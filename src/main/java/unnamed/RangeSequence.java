package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The ranges of a text between its delimiters, found lazily; there is one more range than there are
 * delimiters.
 */
public final class RangeSequence implements Iterable<IndexRange> {
    private final DelimiterFinder finder;
    public final String input;

    public RangeSequence(DelimiterFinder finder, String input) {
        this.finder = finder;
        this.input = input;
    }

    @Override
    public Iterator<IndexRange> iterator() {
        return new Iterator<IndexRange>() {
            // The start of the next range; -1 after the last one.
            private int start = 0;

            @Override
            public boolean hasNext() {
                return start >= 0;
            }

            @Override
            public IndexRange next() {
                if (start < 0) {
                    throw new NoSuchElementException();
                }
                int delimiter = finder.next(input, start);
                IndexRange range = new IndexRange(start, (delimiter < 0 ? input.length() : delimiter) - 1, 1);
                start = delimiter < 0 ? -1 : delimiter + 1;
                return range;
            }
        };
    }
}
