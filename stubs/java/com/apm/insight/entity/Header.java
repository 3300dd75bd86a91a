package com.apm.insight.entity;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for another maker's crash-reporting library (com.apm.insight), written from its callers:
 * the header of a crash report, a JSON object of app, device and OS fields.
 */
public final class Header {
    private final JSONObject json = new JSONObject();

    private Header() {
    }

    /**
     * Creates a header holding the app's package name and version, read from the context.
     */
    public static Header a(Context context) {
        Header header = new Header();
        String packageName = context.getPackageName();
        header.put("package", packageName);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            header.put("app_version", info.versionName);
            header.put("version_code", info.getLongVersionCode());
        } catch (PackageManager.NameNotFoundException ignored) {
            // The app's own package is always known; nothing to add otherwise.
        }
        return header;
    }

    /**
     * Fills the device fields.
     */
    public static void c(Header header) {
        header.put("device_model", Build.MODEL);
        header.put("device_brand", Build.BRAND);
        header.put("device_manufacturer", Build.MANUFACTURER);
    }

    /**
     * Fills the OS fields.
     */
    public static void i(Header header) {
        header.put("os", "Android");
        header.put("os_version", Build.VERSION.RELEASE);
        header.put("os_api", Build.VERSION.SDK_INT);
    }

    /**
     * Fills the time zone.
     */
    public void l() {
        put("timezone", TimeZone.getDefault().getID());
    }

    /**
     * Fills the locale.
     */
    public void n() {
        put("language", Locale.getDefault().toLanguageTag());
    }

    /**
     * Fills the process name and id.
     */
    public void p() {
        put("process_name", Application.getProcessName());
        put("pid", Process.myPid());
    }

    /**
     * The header's fields.
     */
    public JSONObject f() {
        return json;
    }

    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
