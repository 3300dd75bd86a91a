/*
 * Handles crash events of type BLOCK. Block capture is always on, reports are sent synchronously,
 * and nothing is uploaded automatically. Each event first goes through the base class's
 * processing, then gets its crash info filled in and report data appended from the shared
 * settings.
 */
package unnamed;

import android.content.Context;

import com.apm.insight.CrashType;

public class BlockCrashHandler extends BaseCrashHandler {
    BlockCrashHandler(Context context, ReportConfig reportConfig, ReportSettings reportSettings) {
        super(CrashType.BLOCK, context, reportConfig, reportSettings);
    }

    @Override
    protected boolean isBlockEnabled() {
        return true;
    }

    @Override
    protected boolean isAsyncReport() {
        return false;
    }

    @Override
    protected boolean isAutoUpload() {
        return false;
    }

    @Override
    public CrashEvent process(CrashEvent crashEvent) {
        // The event returned by the base class is the one that gets filled and returned, not the
        // incoming one.
        CrashEvent newEvent = super.process(crashEvent);
        fillCrashInfo(newEvent);
        ReportUtils.appendReportData(newEvent, null, reportSettings);
        return newEvent;
    }

}
