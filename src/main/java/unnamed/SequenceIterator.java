/*
 * Takes one iterator from the sequence when constructed and forwards hasNext and next to it, so
 * mapping happens as next reaches each element.
 */
package unnamed;

import java.util.Iterator;

/**
 * Walks a MappedSequence once.
 */
public final class SequenceIterator<R> implements Iterator<R> {
    private final Iterator<R> elements;

    public SequenceIterator(MappedSequence<?, R> sequence) {
        this.elements = sequence.iterator();
    }

    @Override
    public boolean hasNext() {
        return elements.hasNext();
    }

    @Override
    public R next() {
        return elements.next();
    }
}
