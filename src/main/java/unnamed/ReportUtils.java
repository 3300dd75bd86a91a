/*
 * Helpers that complete a CrashEvent before upload: one merges custom key-value data into the
 * event, the other stamps the crash type into the header and attaches it.
 */
package unnamed;

import com.apm.insight.CrashType;
import com.apm.insight.entity.Header;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills crash reports.
 */
public final class ReportUtils {
    private ReportUtils() {
    }

    /**
     * Puts the settings' report data, then the extra data (may be null; its keys win), under "custom".
     */
    public static void appendReportData(CrashEvent event, Map<String, String> extra,
                                        ReportSettings settings) {
        // Copied so the merge never writes into the settings map, which may be unmodifiable, such
        // as a singletonMap.
        Map<String, String> data = new HashMap<>(settings.getReportData());
        if (extra != null) {
            // Extra keys override: settings {user:u1} with extra {user:u2} gives user u2.
            data.putAll(extra);
        }
        event.put("custom", new JSONObject(data));
    }

    /**
     * Marks the header with the crash type and attaches it to the event.
     */
    public static void fillHeader(CrashEvent event, Header header, CrashType crashType) {
        try {
            header.f().put("crash_type", crashType.name());
        } catch (JSONException ex) {
            // Rethrown unchecked so callers need no throws clause; when this throws, the header is
            // not attached.
            throw new UncheckedWrapperException(ex);
        }
        event.setHeader(header);
    }
}
