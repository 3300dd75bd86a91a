/*
 * Tracker built from the ad's thirdPartyTracking object; its events list stays empty, so every
 * event with URLs is reported.
 */
package unnamed;

import org.json.JSONObject;

/**
 * The ad's own third-party tracker: its "thirdPartyTracking" object, read as any UrlTracking.
 */
final class ThirdPartyTracking extends UrlTracking {
    ThirdPartyTracking(JSONObject ad) {
        urls = AdDataUtils.toMap(ad.optJSONObject("thirdPartyTracking"));
    }
}
