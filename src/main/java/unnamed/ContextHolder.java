/*
 * Holds one Context for the whole process; AdServiceManager.start sets it, and it stays null until
 * then.
 */
package unnamed;

import android.content.Context;

/**
 * Holds the application context that the SDK was started with.
 */
public final class ContextHolder {
    /**
     * volatile, so a value set on one thread is seen by readers on other threads.
     */
    private static volatile Context context;

    private ContextHolder() {
    }

    static void setContext(Context context) {
        // Stores the application context when there is one, so a passed-in Activity is not kept.
        ContextHolder.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return context;
    }
}
