/*
 * Immutable pair of float coordinates; both fields are public and final.
 */
package unnamed;

/**
 * A candidate point found while scanning, in image coordinates.
 */
public final class ScanResultPoint {
    public final float x;
    public final float y;

    public ScanResultPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
