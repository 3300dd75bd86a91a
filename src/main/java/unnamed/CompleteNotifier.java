/*
 * A Runnable that reports a finished download to the FileDownloader's listener, with the AdInfo id
 * and the downloaded file's path, on whatever thread runs it.
 */
package unnamed;

/**
 * Tells the downloader's listener that the APK is downloaded.
 */
final class CompleteNotifier implements Runnable {
    private final FileDownloader downloader;
    private final String filePath;

    CompleteNotifier(FileDownloader downloader, String filePath) {
        this.downloader = downloader;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        // The path is fixed at construction, while the listener and AdInfo are read from the
        // downloader when this runs.
        downloader.listener.onComplete(downloader.adInfo.getId(), filePath);
    }
}
