/*
 * A read-only view of the advertiser app details an ad must display, each given as a string.
 */
package com.mcto.sspsdk;

/**
 * What an ad must show about the advertiser's app.
 */
public interface IQyAppComplianceInfo {
    String getAppName();

    String getDeveloperName();

    String getAppVersion();

    String getPrivacyPolicyUrl();

    String getPermissionsUrl();
}
