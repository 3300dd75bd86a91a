/*
 * Holds the host app's custom map for ReportUtils.appendReportData to merge.
 */
package unnamed;

import java.util.Map;

/**
 * The host app's custom data appended to each crash report.
 */
public final class ReportSettings {
    private final Map<String, String> reportData;

    public ReportSettings(Map<String, String> reportData) {
        // Kept as passed, without a copy; appendReportData copies it before merging.
        this.reportData = reportData;
    }

    public Map<String, String> getReportData() {
        return reportData;
    }
}
