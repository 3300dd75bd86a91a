/*
 * A Runnable that reads the listener off the view only when it runs, so it honours a listener set
 * or cleared in the meantime. It maps the snapshot's status code to exactly one listener call.
 */
package unnamed;

import com.mcto.sspsdk.IQyAppDownloadListener;

/**
 * Hands a download snapshot to the app's download listener of an ad view. No task, the initial
 * status and a cancelled download are the idle state.
 */
final class DownloadStateTask implements Runnable {
    private final AdBaseView view;
    private final DownloadTask task;

    DownloadStateTask(AdBaseView view, DownloadTask task) {
        this.view = view;
        this.task = task;
    }

    @Override
    public void run() {
        IQyAppDownloadListener listener = view.downloadListener;
        // With no listener attached there is nothing to report.
        if (listener == null) {
            return;
        }
        // 1 is active, 2 paused, 5 finished and 6 failed; any other code, and 0 for a missing
        // task, falls to onIdle. For example, status 2 with progress 40 calls
        // onDownloadPaused(40).
        switch (task == null ? 0 : task.getTaskStatus()) {
            case 1:
                listener.onDownloadActive(task.getProgress());
                break;
            case 2:
                listener.onDownloadPaused(task.getProgress());
                break;
            case 5:
                listener.onDownloadFinished();
                break;
            case 6:
                listener.onDownloadFailed();
                break;
            default:
                listener.onIdle();
                break;
        }
    }
}
