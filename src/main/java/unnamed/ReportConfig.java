/*
 * Builds the crash upload URL afresh on each call, so it follows SspUrls.setServer.
 */
package unnamed;

/**
 * Where crash reports are uploaded: "/crash" on the SDK's server, a setting of SspUrls.
 */
public final class ReportConfig {

    public String getReportUrl() {
        return SspUrls.getServer() + "/crash";
    }
}
