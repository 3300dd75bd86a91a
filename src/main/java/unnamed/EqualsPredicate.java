/*
 * A predicate that delegates to PredicateUtils.objectsEqual, with the target fixed when it is
 * built.
 */
package unnamed;

import androidx.core.util.Predicate;

/**
 * Satisfied by inputs equal to a non-null target.
 * @param <T> The type of input.
 */
final class EqualsPredicate<T> implements Predicate<T> {
    /**
     * Held as Object, so a target of any type can be compared with inputs of type T.
     */
    private final Object target;

    EqualsPredicate(Object target) {
        this.target = target;
    }

    @Override
    public boolean test(T input) {
        return PredicateUtils.objectsEqual(target, input);
    }
}
