package unnamed;

/**
 * A channel through which crash reports leave the app; ReportChannelTriple holds three.
 */
public interface ReportChannel {
}
