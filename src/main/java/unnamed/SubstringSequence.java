package unnamed;

/**
 * The text of each range of a RangeSequence.
 */
public final class SubstringSequence extends MappedSequence<IndexRange, String> {
    public SubstringSequence(RangeSequence ranges) {
        super(ranges, range -> ranges.input.substring(range.first, range.last + 1));
    }
}
