/*
 * Starting the SDK stores the application context on every call but reports the startup event only
 * once per process; start is synchronized, so two concurrent first calls cannot both report it.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Starts the SDK: it keeps the host app's context and reports the startup event on the first start.
 */
public final class AdServiceManager {
    private static final AdServiceManager INSTANCE = new AdServiceManager();

    private volatile boolean ready = false;

    private AdServiceManager() {
    }

    public static AdServiceManager getInstance() {
        return INSTANCE;
    }

    public synchronized void start(@NonNull Context context) {
        // The context is stored before the ready check, so a later call with another context still
        // replaces the held one even though no second startup event is sent.
        ContextHolder.setContext(context);
        if (ready) {
            return;
        }
        ready = true;
        PingbackManager.getInstance().reportStartupEvent(StatType.ST_STARTUP);
    }

    public boolean isReady() {
        return ready;
    }
}
