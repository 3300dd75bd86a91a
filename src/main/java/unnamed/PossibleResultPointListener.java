/*
 * Callback that receives possible result points as ScanResultPoint values.
 */
package unnamed;

public interface PossibleResultPointListener {

    void foundPossibleResultPoint(ScanResultPoint point);

}
