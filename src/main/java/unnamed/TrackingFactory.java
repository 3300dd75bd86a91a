/*
 * Static factory that turns one named entry of a tracking object into a UrlTracking.
 */
package unnamed;

import org.json.JSONObject;

/**
 * Builds the trackers of an ad's tracking object.
 */
final class TrackingFactory {
    private TrackingFactory() {
    }

    /**
     * @return the tracker under name in trackingConfig, or null when it has none
     */
    static UrlTracking create(String name, JSONObject trackingConfig) {
        // optJSONObject gives null when the name is missing or its value is not an object.
        JSONObject tracker = trackingConfig.optJSONObject(name);
        if (tracker == null) {
            return null;
        }
        // events stays empty, so the tracker reports every event it holds URLs for.
        UrlTracking tracking = new UrlTracking();
        tracking.urls = AdDataUtils.toMap(tracker);
        return tracking;
    }
}
