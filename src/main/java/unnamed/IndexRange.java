package unnamed;

/**
 * A range of indexes with an inclusive last index.
 */
public final class IndexRange {
    public static final IndexRange EMPTY = new IndexRange(1, 0, 1);

    public final int first;
    public final int last;

    /**
     * step: the code passes 1.
     */
    public IndexRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
    }
}
