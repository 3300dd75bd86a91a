/*
 * Fixed set of tracking events, each of which derives its JSON key and its bit mask from its name
 * and its position.
 */
package unnamed;

/**
 * Events that trackers have URLs for. The name is the event's name in a tracker's event list, the
 * key the JSON key of its URLs, and the mask its bit in an AdItem's tracking mask.
 */
public enum TrackingEvent {
    TRACKING_IMPRESSION("impression"),
    TRACKING_START("start"),
    TRACKING_STOP("stop"),
    TRACKING_COMPLETE("complete"),
    TRACKING_CLICK("click"),
    TRACKING_DEEPLINK("deeplink"),
    TRACKING_CONVERSION("conversion"),
    TRACKING_DOWNLOAD("download"),
    TRACKING_DOWNLOADED("downloaded"),
    TRACKING_INSTALLED("installed");

    private final String name;

    TrackingEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        // For example, "click" gives "clickUrl".
        return name + "Url";
    }

    public long getMask() {
        // Based on the ordinal: TRACKING_CLICK, ordinal 4, gives 16, so reordering the constants
        // changes every later mask.
        return 1L << ordinal();
    }
}
