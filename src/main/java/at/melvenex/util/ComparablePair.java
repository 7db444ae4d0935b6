package at.melvenex.util;

/**
 * A pair that sorts by its first value alone.
 */
public class ComparablePair<A extends Comparable<? super A>, B> extends Pair<A, B> implements Comparable<ComparablePair<A, B>> {

    public ComparablePair(A first, B second) {
        super(first, second);
    }

    @Override
    public int compareTo(ComparablePair<A, B> o) {
        return getFirst().compareTo(o.getFirst());
    }
}
