/*
 * Process-wide string store over one private SharedPreferences file, created lazily once and
 * shared by every caller.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The SDK's key-value store, kept in SharedPreferences.
 */
public final class SharedStore {
    /**
     * volatile so the double-checked lazy creation hands other threads a fully built store.
     */
    private static volatile SharedStore instance;

    private final SharedPreferences preferences;

    private SharedStore(Context context) {
        preferences = context.getSharedPreferences("ssp_sdk_store", Context.MODE_PRIVATE);
    }

    public static SharedStore getInstance(Context context) {
        if (instance == null) {
            synchronized (SharedStore.class) {
                if (instance == null) {
                    // Only the first caller's context is used, reduced to the application context
                    // so the singleton holds no activity.
                    instance = new SharedStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Returns "" for a missing key.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background.
        preferences.edit().putString(key, value).apply();
    }

    public void putAll(Map<String, String> values) {
        // One editor for all entries, so they are applied together in a single apply.
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }
}
