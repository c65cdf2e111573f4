/*
 * Immutable holder of two values, either of which may be null, with value equality and a matching
 * hash so pairs can serve as map keys or set members.
 */
package app.channel;

public final class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        // Requires the exact Pair class, so any non-Pair object is unequal even if it has matching
        // fields.
        if (Pair.class != object.getClass()) {
            return false;
        }
        Pair<?, ?> otherPair = (Pair<?, ?>) object;

        if (first == null) {
            if (otherPair.first != null) {
                return false;
            }
        } else if (!first.equals(otherPair.first)) {
            return false;
        }

        if (second == null) {
            if (otherPair.second != null) {
                return false;
            }
        } else if (!second.equals(otherPair.second)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash is built from 31 and 1; with both values null it is 31 * (31 * 1 + 0) + 0 =
        // 961.
        result = prime * result + ((first == null) ? 0 : first.hashCode());
        result = prime * result + ((second == null) ? 0 : second.hashCode());
        return result;
    }
}
