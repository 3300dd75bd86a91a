/*
 * Combines two predicates into one logical AND, with evaluation delegated to
 * PredicateUtils.testAnd.
 */
package unnamed;

import androidx.core.util.Predicate;

/**
 * Satisfied when both predicates are; the right one is tested only when the left one holds.
 * @param <T> The type of input.
 */
final class AndPredicate<T> implements Predicate<T> {
    private final Predicate<? super T> left;
    private final Predicate<? super T> right;

    AndPredicate(Predicate<? super T> left, Predicate<? super T> right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean test(T input) {
        // Evaluation, including which side runs first, is left to PredicateUtils.testAnd.
        return PredicateUtils.testAnd(left, right, input);
    }
}
