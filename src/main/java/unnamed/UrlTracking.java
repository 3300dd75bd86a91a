/*
 * Generic tracker whose event filter applies only to reported events, while tunnel URLs are read
 * for every event.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tracker read from a JSON object that maps an event's key (TrackingEvent.getKey(), e.g.
 * "impressionUrl") to a URL or a list of URLs. With event names in events, only those events are
 * reported when they happen; otherwise every event it has URLs for.
 */
class UrlTracking implements TrackingProvider {
    final List<String> events = new ArrayList<>();
    Map<String, Object> urls = new HashMap<>();

    @Override
    public List<String> getTrackingUrls(TrackingEvent event, AdItem item) {
        if (!events.isEmpty() && !events.contains(event.getName())) {
            // null, not an empty list, marks an event that the filter excludes.
            return null;
        }
        return getTunnelUrls(event, item);
    }

    @Override
    public List<String> getTunnelUrls(TrackingEvent event, AdItem item) {
        Object value = urls.get(event.getKey());
        List<String> result = new ArrayList<>();
        // A missing key becomes a one-element list holding null, which the check below skips, so
        // the result is an empty list.
        for (Object url : value instanceof List ? (List<?>) value : Collections.singletonList(value)) {
            // Only non-empty strings are kept, and they are not checked as URLs: ["a","",5] gives
            // ["a"].
            if (url instanceof String && !((String) url).isEmpty()) {
                result.add((String) url);
            }
        }
        return result;
    }
}
