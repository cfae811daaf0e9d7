/*
 * Maps elements only as next reaches them, and each call to iterator starts a fresh walk of the
 * source.
 */
package unnamed;

import java.util.Iterator;
import java.util.function.Function;

/**
 * The elements of a sequence, each mapped lazily as it is reached.
 */
public class MappedSequence<T, R> implements Iterable<R> {
    private final Iterable<T> source;
    private final Function<? super T, ? extends R> mapper;

    public MappedSequence(Iterable<T> source, Function<? super T, ? extends R> mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public Iterator<R> iterator() {
        Iterator<T> elements = source.iterator();
        return new Iterator<R>() {
            @Override
            public boolean hasNext() {
                return elements.hasNext();
            }

            @Override
            public R next() {
                // A sequence walked twice applies the mapper twice to each element. Once the
                // source runs out, its own next throws.
                return mapper.apply(elements.next());
            }
        };
    }
}
