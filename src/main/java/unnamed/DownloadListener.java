/*
 * The callback contract for one file download. Every notice carries the id, so one listener can
 * tell several downloads apart.
 */
package unnamed;

/**
 * Receives the notices of a FileDownloader, each with the id of its AdInfo.
 */
public interface DownloadListener {
    /**
     * The download starts (or a stored one is picked up) with the bytes already on disk.
     */
    void onStart(String id, long totalBytes, long downloadedBytes);

    /**
     * Progress while downloading: percent 0 to 100, speed in KB/s.
     */
    void onProgress(String id, long downloadedBytes, float percent, float speed);

    /**
     * percent is the share done when the download stopped, on the same 0 to 100 scale as
     * onProgress.
     */
    void onPause(String id, float percent);

    void onCancel(String id);

    void onFailure(String id);

    /**
     * filePath is where the finished file was written.
     */
    void onComplete(String id, String filePath);
}
