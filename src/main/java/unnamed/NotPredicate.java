/*
 * A negation wrapper that delegates to PredicateUtils.testNot; it can invert any predicate,
 * including composed ones.
 */
package unnamed;

import androidx.core.util.Predicate;

/**
 * Satisfied when the given predicate is not.
 * @param <T> The type of input.
 */
final class NotPredicate<T> implements Predicate<T> {
    /**
     * Typed with ? super T so a predicate over a wider type can be negated for T.
     */
    private final Predicate<? super T> predicate;

    NotPredicate(Predicate<? super T> predicate) {
        this.predicate = predicate;
    }

    @Override
    public boolean test(T input) {
        return PredicateUtils.testNot(predicate, input);
    }
}
