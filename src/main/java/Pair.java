/**
 * Immutable pair ordered by its first value alone, so a PriorityQueue of pairs yields the
 * smallest first.
 */
public class Pair<A extends Comparable<A>, B> implements Comparable<Pair<A, B>> {

    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int compareTo(Pair<A, B> o) {
        return first.compareTo(o.first);
    }

}
