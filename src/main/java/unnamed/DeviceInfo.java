/*
 * Keeps one shared instance that builds the User-Agent header and caches the Wi-Fi BSSID for
 * reports. updateWifiInfo must run before getWifiBssid returns anything but an empty string.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * What the SDK tells servers about the device.
 */
public final class DeviceInfo {
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    /**
     * Volatile so a value written by updateWifiInfo on one thread is seen by readers on others. It
     * is set back to empty when there is no connection info or no BSSID.
     */
    private volatile String wifiBssid = "";

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    /**
     * The system's HTTP agent, or one built from the OS version and model when it has none.
     */
    public String getUserAgent() {
        String agent = System.getProperty("http.agent");
        // The property may be unset or empty, and the fallback keeps the header non-empty, e.g.
        // "Dalvik/2.1.0 (Linux; U; Android <release>; <model>)".
        if (StringUtils.isEmpty(agent)) {
            agent = "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        }
        return agent;
    }

    /**
     * Reads the BSSID of the Wi-Fi network the device is on.
     */
    public void updateWifiInfo() {
        // Any failure, such as a missing context that gives a NullPointerException or a refused
        // permission, is logged and leaves the previous BSSID in place.
        try {
            Context context = ContextHolder.getContext();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
            wifiBssid = info != null && info.getBSSID() != null ? info.getBSSID() : "";
        } catch (Exception ex) {
            Logger.d("ssp_sdk", "updateWifiInfo: ", ex);
        }
    }

    public String getWifiBssid() {
        return wifiBssid;
    }
}
