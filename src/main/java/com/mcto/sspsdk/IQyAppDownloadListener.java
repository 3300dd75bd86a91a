/*
 * Callback for a direct-download ad's download state. Each state has its own method, and the
 * active and paused states also carry a progress value.
 */
package com.mcto.sspsdk;

/**
 * Told the state of a direct-download ad's app download: at once when set, then on each change.
 */
public interface IQyAppDownloadListener {
    /**
     * Not downloaded yet, or cancelled.
     */
    void onIdle();

    /**
     * Downloading; progress 0 to 100.
     */
    void onDownloadActive(int progress);

    void onDownloadPaused(int progress);

    void onDownloadFailed();

    /**
     * Downloaded; the system installer has been given the APK.
     */
    void onDownloadFinished();
}
