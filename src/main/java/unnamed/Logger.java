/*
 * A static gate around android.util.Log that drops every call while disabled, so a disabled log
 * costs one flag read.
 */
package unnamed;

import android.util.Log;

/**
 * The SDK's logger. Output is off until SdkSettings.setLogEnabled(true).
 */
public final class Logger {
    /**
     * Volatile so a change made on one thread is seen by logging calls on other threads.
     */
    private static volatile boolean enabled = false;

    private Logger() {
    }

    static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void d(String tag, String message, Throwable throwable) {
        if (enabled) {
            Log.d(tag, message, throwable);
        }
    }

    public static void error(String tag, String message, Throwable throwable) {
        if (enabled) {
            Log.e(tag, message, throwable);
        }
    }
}
