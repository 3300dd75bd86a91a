/*
 * Null-tolerant emptiness checks on any CharSequence.
 */
package unnamed;

/**
 * String checks.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * True for null and for a string of length 0.
     */
    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /**
     * The exact negation of isEmpty, so a string of spaces counts as not empty.
     */
    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }
}
