/*
 * Static helpers that build and evaluate combined androidx Predicates. and, or and not wrap their
 * arguments in AndPredicate, OrPredicate and NotPredicate, while testAnd, testOr and testNot
 * evaluate the same combinations directly on an input. isEqualTo and negate build single
 * predicates from a value or an existing predicate.
 */
package unnamed;

import android.annotation.SuppressLint;

import androidx.core.util.Predicate;

import java.util.Objects;

/**
 * Utility class for Predicate.
 * @param <T> The type of input.
 */
public final class PredicateUtils<T> {

    /**
     * Transforms and to pass job to subclass.
     * @param predicate The base Predicate.
     * @param other The Predicate which must be satisfied together with base Predicate.
     * @return And or subclass of it.
     */
    @SuppressLint("MissingNullability")
    public static Predicate and(Predicate predicate,
                                @SuppressLint("MissingNullability") Predicate other) {
        // Only the second predicate is checked for null; a null first argument is passed through.
        Objects.requireNonNull(other);
        return new AndPredicate(predicate, other);
    }

    /**
     * Transforms not to pass job to subclass.
     * @param predicate The base Predicate.
     * @return Not or subclass of it.
     */
    @SuppressLint("MissingNullability")
    public static Predicate not(final Predicate predicate) {
        return new NotPredicate(predicate);
    }

    /**
     * Checks if two objects are equal.
     * @param a Object a.
     * @param b Object b.
     * @return Check result.
     */
    public static boolean objectsEqual(Object a, Object b) {
        // a must not be null, since equals is called on it; b may be null.
        return a.equals(b);
    }

    /**
     * Transforms or to pass job to subclass.
     * @param predicate The base Predicate.
     * @param other The Predicate which may be satisfied instead of base Predicate.
     * @return Or or subclass of it.
     */
    @SuppressLint("MissingNullability")
    public static Predicate or(
                                      Predicate predicate,
                                      @SuppressLint("MissingNullability") Predicate other) {
        Objects.requireNonNull(other);
        return new OrPredicate(predicate, other);
    }

    /**
     * Checks testAnd.
     * @param left One predicate.
     * @param right Another predicate.
     * @param input The input parameter.
     * @return Check result.
     */
    public static boolean testAnd(Predicate left, Predicate right, Object input) {
        // Short-circuits: right is not tested when left fails.
        return left.test(input) && right.test(input);
    }

    /**
     * Checks testOr.
     * @param left One predicate.
     * @param right Another predicate.
     * @param input The input parameter.
     * @return Check result.
     */
    public static boolean testOr(Predicate left, Predicate right, Object input) {
        // Short-circuits: right is tested only when left fails.
        return left.test(input) || right.test(input);
    }

    /**
     * Checks testNot.
     * @param predicate The predicate.
     * @param input The input parameter.
     * @return Check result.
     */
    public static boolean testNot(Predicate predicate, Object input) {
        return !predicate.test(input);
    }

    /**
     * The EqualsPredicate check.
     * @param target The object used to test equality.
     * @param <T> Input type.
     * @return The EqualsPredicate.
     */
    @SuppressLint("MissingNullability")
    public static <T> Predicate<T> isEqualTo(@SuppressLint("MissingNullability") Object target) {
        // A null target gets a NullPredicate, so equality is never tested by calling equals on
        // null.
        return target == null ? new NullPredicate() :
                new EqualsPredicate(target);
    }

    /**
     * Check object is null.
     * @param obj The object.
     * @return Check result.
     */
    public static boolean isNull(Object obj) {
        return Objects.isNull(obj);
    }

    /**
     * Align to java negate.
     * @param target The target.
     * @param <T> Input type.
     * @return Check result.
     */
    @SuppressLint("MissingNullability")
    public static <T> Predicate<T> negate(@SuppressLint("MissingNullability") Predicate<? super T> target) {
        Objects.requireNonNull(target);
        // Uses the Predicate's own negate method and casts the result without a check.
        return (Predicate<T>) target.negate();
    }
}
