/*
 * Stateless static helpers shared by the ad request and tracking code. AdRequester uses buildAdKey
 * and encode when it builds its request URL, and toMap and toIntArray when it reads the response.
 * The other helpers format dates, join maps into query-like strings, and write optional JSON
 * members. They also resolve relative video paths against SspUrls' server and turn view positions
 * and click events into tracking values.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Helpers for ad data: keys, encoding, dates, JSON and view geometry.
 */
public final class AdDataUtils {
    private AdDataUtils() {
    }

    /**
     * A key that is new for every request of the code id.
     */
    public static String buildAdKey(String codeId) {
        // A random UUID is mixed in, so two requests for the same code id get different 32-digit
        // keys. AdRequester also uses the key as the HTTP request's tag.
        return hash(codeId + ":" + UUID.randomUUID());
    }

    /**
     * URL-encodes a value as UTF-8; null gives "".
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ex) {
            // URLEncoder.encode with a charset name declares an exception. UTF-8 is a standard
            // charset, and on any exception the value is returned unencoded.
            return value;
        }
    }

    public static String formatDate(long timeMs, String pattern) {
        // A new SimpleDateFormat is made per call because that class is not thread-safe. Locale.US
        // keeps digits and month names the same on every device.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeMs));
    }

    public static String formatToday(String pattern) {
        return formatDate(System.currentTimeMillis(), pattern);
    }

    /**
     * The MD5 of the value, as 32 lower-case hex digits.
     */
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // %02x pads each byte to two digits and prints negative bytes as unsigned: 10
                // gives "0a" and -1 gives "ff", so the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            // The fallback returns String.hashCode as decimal text, which is shorter than 32
            // characters.
            return String.valueOf(value.hashCode());
        }
    }

    public static String join(List<String> parts, String separator) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            // The separator goes in only once the builder has text: ["a", "b"] with "," gives
            // "a,b", while ["", "b"] gives "b".
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(part);
        }
        return joined.toString();
    }

    /**
     * Joins a map as key, kvSeparator, value, with pairSeparator between pairs; values are
     * URL-encoded when encode is set. A null map gives "".
     */
    public static String joinMap(Map<String, String> map, String pairSeparator, String kvSeparator,
                                 boolean encode) {
        if (map == null) {
            return "";
        }
        List<String> pairs = new ArrayList<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // With "&", "=" and encode set, {a="x y"} gives "a=x+y". Keys are never encoded, and
            // pairs follow the map's iteration order.
            pairs.add(entry.getKey() + kvSeparator + (encode ? encode(entry.getValue()) : entry.getValue()));
        }
        return join(pairs, pairSeparator);
    }

    /**
     * Writes the key and value only when the value is neither null nor empty.
     */
    public static void putOptional(JSONStringer stringer, String key, Object value) throws JSONException {
        // Only null and empty text are skipped, so values such as 0 or false are still written.
        if (value != null && !String.valueOf(value).isEmpty()) {
            stringer.key(key).value(value);
        }
    }

    /**
     * An advertiser's video URL is used as given; the platform's own are paths on the ad server.
     */
    public static String resolveVideoUrl(String url, boolean isAdvertiserSource) {
        if (StringUtils.isEmpty(url) || isAdvertiserSource || url.startsWith("http://")
                || url.startsWith("https://")) {
            // null comes back as "", so callers always get a string.
            return url == null ? "" : url;
        }
        return SspUrls.getServer() + (url.startsWith("/") ? "" : "/") + url;
    }

    /**
     * Null for a null array.
     */
    public static int[] toIntArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            // optInt gives 0 for an element that is not numeric, so [1, "x", 3] becomes {1, 0, 3}.
            values[i] = array.optInt(i);
        }
        return values;
    }

    public static JSONArray toJsonArray(List<String> values) {
        return new JSONArray(values);
    }

    /**
     * The object's members as a HashMap, arrays as lists; empty for null.
     */
    public static Map<String, Object> toMap(JSONObject object) {
        HashMap<String, Object> map = new HashMap<>();
        if (object == null) {
            return map;
        }
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.opt(key);
            // Only top-level arrays become lists. Nested objects stay JSONObject, and list
            // elements stay as org.json values.
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                List<Object> list = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.opt(i));
                }
                value = list;
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * The view's rectangle on screen as "left_top_right_bottom".
     */
    public static String getViewCoordinate(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // A 100 by 50 view at screen position (10, 20) gives "10_20_110_70".
        return location[0] + "_" + location[1] + "_" + (location[0] + view.getWidth()) + "_"
                + (location[1] + view.getHeight());
    }

    /**
     * The click's tracking parameters: its area, its position, the clicked view's rectangle and the
     * ad container's rectangle and size when there is a container.
     */
    public static Map<TrackingParamKey, Object> getTrackingParams(ClickEvent event, ViewGroup container) {
        Map<TrackingParamKey, Object> params = new HashMap<>();
        params.put(TrackingParamKey.KEY_CLICK_AREA, event.area);
        // Coordinates are truncated to ints, so a tap at (12.7, 8.2) becomes "12_8".
        params.put(TrackingParamKey.KEY_CLICK_COORDINATE, (int) event.x + "_" + (int) event.y);
        if (event.viewRect != null) {
            params.put(TrackingParamKey.KEY_CLICK_VIEW_COORDINATE, event.viewRect);
        }
        if (container != null) {
            params.put(TrackingParamKey.KEY_VIEW_COORDINATE, getViewCoordinate(container));
            params.put(TrackingParamKey.KEY_AD_VIEW_RECT, container.getWidth() + "_" + container.getHeight());
        }
        return params;
    }
}
