/*
 * Adapts an ad's app-information JSON to IQyAppComplianceInfo. Each getter looks up the stored
 * object on every call, while the app name is supplied separately through the constructor.
 */
package unnamed;

import com.mcto.sspsdk.IQyAppComplianceInfo;

import org.json.JSONObject;

/**
 * The advertiser's app information, read from the ad's "appInfo" object: "developer", "version",
 * "privacyUrl" and "permissionUrl" (absent fields give "").
 */
final class AppComplianceInfoImpl implements IQyAppComplianceInfo {
    /**
     * Kept by reference, so later changes to this object show through the getters; it must be
     * non-null, since every getter dereferences it.
     */
    private final JSONObject appInfo;
    private final String appName;

    AppComplianceInfoImpl(JSONObject appInfo, String appName) {
        this.appInfo = appInfo;
        this.appName = appName;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public String getDeveloperName() {
        // optString does not throw for a missing key, so absent fields need no check.
        return appInfo.optString("developer");
    }

    @Override
    public String getAppVersion() {
        return appInfo.optString("version");
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return appInfo.optString("privacyUrl");
    }

    @Override
    public String getPermissionsUrl() {
        return appInfo.optString("permissionUrl");
    }
}
