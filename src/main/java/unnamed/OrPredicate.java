/*
 * A two-branch disjunction that delegates to PredicateUtils.testOr. Nesting instances builds
 * longer chains that are tested left to right.
 */
package unnamed;

import androidx.core.util.Predicate;

/**
 * Satisfied when either predicate is; the right one is tested only when the left one fails.
 * @param <T> The type of input.
 */
final class OrPredicate<T> implements Predicate<T> {
    /**
     * Both branches take ? super T, so predicates over wider types can be combined.
     */
    private final Predicate<? super T> left;
    private final Predicate<? super T> right;

    OrPredicate(Predicate<? super T> left, Predicate<? super T> right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean test(T input) {
        return PredicateUtils.testOr(left, right, input);
    }
}
