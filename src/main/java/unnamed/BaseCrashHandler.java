/*
 * Turns a crash event into an upload in three steps. assemble tags the event in place with the
 * crash type and process info, process makes a timestamped copy, and upload posts that copy's JSON
 * through HttpDispatcher to the configured report URL with the tag "crash". handle chains these
 * steps in that order, either on TaskExecutor or inline. Subclasses change the policy by
 * overriding isBlockEnabled, isAsyncReport and isAutoUpload, or extend fillCrashInfo to add
 * fields.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.apm.insight.CrashType;

/**
 * Handles the crashes of one type: assembles and processes each event, then uploads it. By default
 * events are handled on a background thread and uploaded, and BLOCK events are dropped.
 */
public class BaseCrashHandler {
    protected final Context context;
    protected final CrashType crashType;
    protected final ReportSettings reportSettings;
    private final ReportConfig reportConfig;

    public BaseCrashHandler(CrashType crashType, Context context, ReportConfig reportConfig,
                            ReportSettings reportSettings) {
        this.crashType = crashType;
        this.context = context;
        this.reportConfig = reportConfig;
        this.reportSettings = reportSettings;
    }

    /**
     * Assembles, processes and (where isAutoUpload) uploads the event, on TaskExecutor where
     * isAsyncReport and in the caller's thread otherwise. A BLOCK event goes on only where
     * isBlockEnabled.
     */
    public void handle(final CrashEvent event) {
        // A BLOCK-type handler drops every event unless a subclass enables isBlockEnabled; other
        // types always proceed.
        if (crashType == CrashType.BLOCK && !isBlockEnabled()) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // assemble runs inside the task, so in async mode the caller's event is changed
                // later on the executor thread; process then works on a copy, so the upload sees a
                // snapshot.
                CrashEvent processed = process(assemble(event));
                // isAutoUpload is read when the task runs, not when handle is called.
                if (isAutoUpload()) {
                    upload(processed);
                }
            }
        };
        if (isAsyncReport()) {
            TaskExecutor.getInstance().execute(task);
        } else {
            task.run();
        }
    }

    /**
     * Marks the event with the crash type and fills the crash info; returns the same event.
     */
    public CrashEvent assemble(CrashEvent event) {
        // Stores the enum constant's name, e.g. "BLOCK" for a BLOCK handler.
        event.put("crash_type", crashType.name());
        fillCrashInfo(event);
        return event;
    }

    /**
     * Returns a new event: a copy of the given one with the time it was processed.
     */
    public CrashEvent process(CrashEvent event) {
        // process_time exists only on the copy; in async mode it can differ from crash_time
        // because both are read on the executor at different moments.
        CrashEvent processed = event.copy();
        processed.put("process_time", System.currentTimeMillis());
        return processed;
    }

    /**
     * Puts the crash time, the process id and the app's version.
     */
    protected void fillCrashInfo(CrashEvent event) {
        // Records the time of assembly, not of the crash itself; in async mode this is when the
        // executor ran the task.
        event.put("crash_time", System.currentTimeMillis());
        event.put("pid", Process.myPid());
        try {
            event.put("app_version", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
            // The app's own package is always known.
        }
    }

    protected boolean isBlockEnabled() {
        return false;
    }

    protected boolean isAsyncReport() {
        return true;
    }

    /**
     * When this returns false, events are still assembled and processed, but the result is
     * discarded.
     */
    protected boolean isAutoUpload() {
        return true;
    }

    private void upload(CrashEvent event) {
        // The request is enqueued, not sent inline; its body is the processed event's JSON text.
        HttpDispatcher.getInstance().enqueue(new HttpRequest.Builder()
                .method("POST")
                .url(reportConfig.getReportUrl())
                .tag("crash")
                .body(event.getData().toString())
                .build());
    }
}
