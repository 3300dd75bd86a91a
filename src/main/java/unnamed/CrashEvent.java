/*
 * Wraps a JSONObject as a mutable crash report and turns JSON's checked exceptions into
 * UncheckedWrapperException. copy makes an independent snapshot by round-tripping through the JSON
 * text.
 */
package unnamed;

import com.apm.insight.entity.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One crash's report data, a JSON object; the header goes under "header".
 */
public final class CrashEvent {
    private final JSONObject data;

    public CrashEvent() {
        this(new JSONObject());
    }

    private CrashEvent(JSONObject data) {
        this.data = data;
    }

    public void setHeader(Header header) {
        // Stores whatever the header's f() returns under "header", replacing any earlier header.
        put("header", header.f());
    }

    public void put(String key, Object value) {
        try {
            // A later put with the same key replaces the earlier value; a value JSONObject
            // rejects, such as a NaN number, surfaces as UncheckedWrapperException.
            data.put(key, value);
        } catch (JSONException ex) {
            throw new UncheckedWrapperException(ex);
        }
    }

    /**
     * Returns the live object, not a copy, so changes made through it show in this event.
     */
    public JSONObject getData() {
        return data;
    }

    /**
     * A new event holding a deep copy of this one's data.
     */
    public CrashEvent copy() {
        try {
            // Serialising and re-parsing copies nested objects too, so neither event sees the
            // other's later changes.
            return new CrashEvent(new JSONObject(data.toString()));
        } catch (JSONException ex) {
            throw new UncheckedWrapperException(ex);
        }
    }
}
