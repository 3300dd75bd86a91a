/*
 * An enum with no behavior of its own. Code in the package reads statType and trackingEvent
 * straight from a constant to send both kinds of report for one event.
 */
package unnamed;

/**
 * Events an ad reports: each has its pingback type and the tracking event whose URLs it sends.
 */
public enum AdEventType {
    AD_EVENT_IMPRESSION(StatType.ST_IMPRESSION, TrackingEvent.TRACKING_IMPRESSION),
    AD_EVENT_START(StatType.ST_START, TrackingEvent.TRACKING_START),
    AD_EVENT_STOP(StatType.ST_STOP, TrackingEvent.TRACKING_STOP),
    AD_EVENT_COMPLETE(StatType.ST_COMPLETE, TrackingEvent.TRACKING_COMPLETE),
    AD_EVENT_CLICK(StatType.ST_CLICK, TrackingEvent.TRACKING_CLICK),
    AD_EVENT_DEEPLINK(StatType.ST_DEEPLINK, TrackingEvent.TRACKING_DEEPLINK),
    AD_EVENT_DOWNLOAD(StatType.ST_DOWNLOAD, TrackingEvent.TRACKING_DOWNLOAD),
    AD_EVENT_DOWNLOADED(StatType.ST_DOWNLOADED, TrackingEvent.TRACKING_DOWNLOADED);

    /**
     * Set once per constant by the constructor. Each event maps to the StatType and TrackingEvent
     * with the same suffix.
     */
    final StatType statType;
    final TrackingEvent trackingEvent;

    AdEventType(StatType statType, TrackingEvent trackingEvent) {
        this.statType = statType;
        this.trackingEvent = trackingEvent;
    }
}
