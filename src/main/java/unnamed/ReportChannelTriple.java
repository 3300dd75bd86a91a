/*
 * Holds three report channels taken from an array and exposes them through getters.
 */
package unnamed;

public final class ReportChannelTriple {

    private final ReportChannel first;
    private final ReportChannel second;
    private final ReportChannel third;

    /**
     * The array needs at least three elements or this throws ArrayIndexOutOfBoundsException; any
     * further elements are ignored.
     */
    public ReportChannelTriple(ReportChannel[] channels) {
        this.first = channels[0];
        this.second = channels[1];
        this.third = channels[2];
    }


    public ReportChannel getFirst() {
        return first;
    }

    public ReportChannel getSecond() {
        return second;
    }

    public ReportChannel getThird() {
        return third;
    }
}
