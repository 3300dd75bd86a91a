/*
 * Turns downloaded and total byte counts into a percentage, computed in float: 50 of 200 gives 25.
 */
package unnamed;

/**
 * Download progress.
 */
final class ProgressUtils {
    private ProgressUtils() {
    }

    /**
     * The share of done in total as a percentage, 0 to 100 (0 when total is not positive).
     */
    static float percent(long done, long total) {
        if (total <= 0) {
            return 0F;
        }
        return done * 100F / total;
    }
}
