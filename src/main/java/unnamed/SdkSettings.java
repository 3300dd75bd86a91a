/*
 * Holds process-wide SDK switches in static fields; enabling logging also toggles Logger, and
 * readiness is read from the AdServiceManager singleton.
 */
package unnamed;

public class SdkSettings {
    private static boolean sdkEnabled = false;
    private static boolean logEnabled = false;

    public static void setSdkEnabled(boolean enabled) {
        sdkEnabled = enabled;
    }

    public static boolean isAdServiceReady() {
        return AdServiceManager.getInstance().isReady();
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
        Logger.setEnabled(enabled);
    }
}
