/*
 * A stateless predicate that delegates to PredicateUtils.isNull, so one instance can serve any
 * input type.
 */
package unnamed;

import androidx.core.util.Predicate;

/**
 * Satisfied only by null: the equality test against a null target.
 * @param <T> The type of input.
 */
final class NullPredicate<T> implements Predicate<T> {
    @Override
    public boolean test(T input) {
        return PredicateUtils.isNull(input);
    }
}
