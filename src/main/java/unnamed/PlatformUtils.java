/*
 * Static facts about the host app that other SDK code reads.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the host app.
 */
public final class PlatformUtils {
    /**
     * Whether ad requests ask the server for aggregated ads.
     */
    static volatile boolean aggregateEnabled = false;

    private PlatformUtils() {
    }

    /**
     * True unless the host app is a debuggable build; true as well before the SDK has a context.
     */
    public static boolean isReleaseMode() {
        Context context = ContextHolder.getContext();
        // With no context yet, this falls back to release behaviour.
        if (context == null) {
            return true;
        }
        // FLAG_DEBUGGABLE is set for debuggable builds, so a debug build of the host app gives
        // false here.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
