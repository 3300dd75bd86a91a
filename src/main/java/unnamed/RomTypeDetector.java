/*
 * Identifies the vendor ROM by reading system properties through reflection, and caches the
 * resulting code in a static field.
 */
package unnamed;

import android.text.TextUtils;

public class RomTypeDetector {
    private static int romType = -1;

    // 1 = EMUI, 3 = OPPO ROM, 2 = vivo OS, 4 = MIUI, 0 = other; cached after the first call
    public static int detectRomType() {
        // -1 means not yet detected. The cache is not synchronized, so concurrent first calls may
        // each probe the properties.
        if (romType != -1) {
            return romType;
        }
        // Properties are checked in a fixed order and the first non-empty one wins, so a device
        // reporting both EMUI and MIUI versions gets 1.
        if (!TextUtils.isEmpty(getSystemProperty("ro.build.version.emui", "")))
            romType = 1;
        else if (!TextUtils.isEmpty(getSystemProperty("ro.build.version.opporom", "")))
            romType = 3;
        else if (!TextUtils.isEmpty(getSystemProperty("ro.vivo.os.version", "")))
            romType = 2;
        else if (!TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name", "")))
            romType = 4;
        else
            romType = 0;
        return romType;
    }

    private static String getSystemProperty(String key, String defaultValue) {
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection, and any
            // failure returns the default.
            Class cls = Class.forName("android.os.SystemProperties");
            return (String) cls.getMethod("get", new Class[]{String.class, String.class}).invoke(cls, new Object[]{key, defaultValue});
        } catch (Throwable e) {
        }
        return defaultValue;
    }
}
