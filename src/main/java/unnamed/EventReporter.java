/*
 * A singleton that turns an ad event into outgoing tracking requests and pingbacks. report walks
 * the item's four tracker lists for the event and sends each URL through request, and each outcome
 * becomes a tracking pingback for PingbackManager. It then queues the event's own pingback, and
 * the item's once-marks keep either step from repeating. trackEvent sends URLs from a JSON string
 * and reports no outcomes. HttpDispatcher runs every request, so outcomes arrive later on its
 * worker thread.
 */
package unnamed;

import android.os.SystemClock;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports what happens to an ad: requests its trackers' URLs for the event and queues its
 * pingbacks.
 */
public final class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();
    /**
     * The trackers an AdItem may hold, and the first StatType of each one's tracking run (success,
     * HTTP error, timeout, bad URL).
     */
    private static final String[] TRACKERS = {"thirdParty", "cupidTracking", "adxTracking", "qilinTracking"};
    /**
     * Paired with TRACKERS by index, so thirdParty and cupidTracking share one run. In StatType
     * each entry must be followed by its three failure stats, because addTrackingEvent adds 0 to 3
     * to its ordinal.
     */
    private static final StatType[] TRACKER_STATS = {StatType.TRACKING_SUCCESS, StatType.TRACKING_SUCCESS,
            StatType.ADX_TRACKING_SUCCESS, StatType.QXT_TRACKING_SUCCESS};

    private EventReporter() {
    }

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Requests the ad's tracking URLs for the event (once per ad), reports each request's outcome
     * as a tracking pingback, and queues the ad's pingback for the event (once per ad).
     *
     * @param params the event's parameters; a click's KEY_CLICK_AREA goes into the ad for its
     *               pingback
     */
    public void report(AdItem item, AdEventType eventType, @Nullable Map<TrackingParamKey, Object> params) {
        // The click area is stored on the item before the event's pingback is queued with that
        // item below.
        if (params != null && params.containsKey(TrackingParamKey.KEY_CLICK_AREA)) {
            item.putExtra(ExtraKey.KEY_CLICK_AREA, params.get(TrackingParamKey.KEY_CLICK_AREA));
        }
        TrackingEvent event = eventType.trackingEvent;
        // Only the first report of this event on the item sends URLs; later reports go straight to
        // the pingback check.
        if (item.markTrackingOnce(event)) {
            for (int i = 0; i < TRACKERS.length; i++) {
                List<String> urls = item.getTrackingUrls(TRACKERS[i], event);
                // A tracker with no URLs for the event gives null and is skipped.
                if (urls != null) {
                    for (String url : urls) {
                        // The item's unique key becomes the request tag that the dispatcher's log
                        // lines show.
                        request(url, item, TRACKER_STATS[i], item.getUniqueKey());
                    }
                }
            }
        }
        // This uses its own mark, separate from the tracking mark, so the pingback is queued once
        // even when tracking already ran.
        if (item.markStatOnce(eventType.statType)) {
            PingbackManager.getInstance().addAdEvent(eventType.statType, item);
        }
    }

    /**
     * Gives the ad the duration its player found.
     */
    public void reportProgress(AdItem item, int duration) {
        // This only stores the duration on the item; nothing is sent here.
        item.setDuration(duration);
    }

    /**
     * Requests the URLs that the ad's tunnel data (AdItem.getAdTunnelData) keeps under the event's
     * key, tracker by tracker.
     */
    public void trackEvent(String adInfoId, String trackingInfo, AdEventType eventType,
                           Map<TrackingParamKey, Object> params) {
        // With no tunnel data there is nothing to send.
        if (StringUtils.isEmpty(trackingInfo)) {
            return;
        }
        try {
            // The expected shape is {"<event key>": {"<tracker>": ["url", ...]}}. An event key
            // that is absent sends nothing, and malformed JSON is logged and dropped.
            JSONObject trackers = new JSONObject(trackingInfo).optJSONObject(eventType.trackingEvent.getKey());
            if (trackers == null) {
                return;
            }
            for (Iterator<String> names = trackers.keys(); names.hasNext(); ) {
                JSONArray urls = trackers.optJSONArray(names.next());
                // A tracker whose value is not an array is skipped. Each entry goes through
                // request, which drops any that is not an http or https URL.
                for (int i = 0; urls != null && i < urls.length(); i++) {
                    // No item and no first stat are passed, so these requests report no outcome;
                    // the ad id serves as the log tag.
                    request(urls.optString(i), null, null, adInfoId);
                }
            }
        } catch (JSONException e) {
            Logger.d("ssp_event", "trackEvent(): " + adInfoId, e);
        }
    }

    /**
     * GETs a tracking URL; with an item, its outcome becomes a tracking pingback in the run of
     * firstStat.
     */
    private static void request(final String url, @Nullable final AdItem item, final StatType firstStat,
                                String tag) {
        // Only http and https URLs are sent. Any other URL is reported at once as a bad URL
        // (offset 3), with zero duration and a request count of 0.
        if (!URLUtil.isNetworkUrl(url)) {
            if (item != null) {
                addTrackingEvent(item, firstStat, 3, url, 0, 0);
            }
            return;
        }
        // Taken before enqueueing, so the reported duration includes time spent waiting in the
        // queue.
        final long start = SystemClock.elapsedRealtime();
        // Timeouts come from the item when there is one; a null keeps the builder's 5000 ms
        // defaults. The callback runs on the dispatcher's worker thread.
        HttpRequest request = new HttpRequest.Builder()
                .url(url)
                .tag(tag)
                .timeouts(item != null ? item.getTrackingTimeouts() : null)
                .callback(new HttpCallback() {
                    @Override
                    public void onSuccess(String response, ResponseInfo info) {
                        done(0);
                    }

                    @Override
                    public void onFailure(int errorCode, ResponseInfo info) {
                        // A non-2xx status and an I/O error both count as an HTTP error (1); only
                        // ERROR_TIMEOUT counts as a timeout (2).
                        done(errorCode == ERROR_TIMEOUT ? 2 : 1);
                    }

                    private void done(int offset) {
                        // For example, a cupidTracking request that timed out after 5 s reports
                        // the StatType two places after TRACKING_SUCCESS, with a duration near
                        // 5000 and a count of 1.
                        if (item != null) {
                            addTrackingEvent(item, firstStat, offset, url,
                                    (int) (SystemClock.elapsedRealtime() - start), 1);
                        }
                    }
                })
                .build();
        HttpDispatcher.getInstance().enqueue(request);
    }

    /**
     * @param offset 0 success, 1 HTTP error, 2 timeout, 3 bad URL: the StatType that far after
     *               firstStat
     */
    private static void addTrackingEvent(AdItem item, StatType firstStat, int offset, String url,
                                         int duration, int count) {
        // Each call builds a new map, so no params map is shared between events.
        Map<TrackingParamKey, Object> params = new HashMap<>();
        params.put(TrackingParamKey.KEY_TRACKING_URL, url);
        params.put(TrackingParamKey.KEY_REQUEST_DURATION, duration);
        params.put(TrackingParamKey.KEY_REQUEST_COUNT, count);
        // For example, ADX_TRACKING_SUCCESS with offset 2 picks values()[ordinal + 2]. A StatType
        // order that breaks the four-stat runs would report the wrong stat or index past the end.
        PingbackManager.getInstance().addTrackingEvent(StatType.values()[firstStat.ordinal() + offset], item, params);
    }
}
