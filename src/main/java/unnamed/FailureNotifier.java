/*
 * A Runnable that reads the listener and the ad id from the downloader only when it runs, so it
 * can be posted to another thread.
 */
package unnamed;

/**
 * Tells the downloader's listener that the download failed.
 */
final class FailureNotifier implements Runnable {
    private final FileDownloader downloader;

    FailureNotifier(FileDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void run() {
        downloader.listener.onFailure(downloader.adInfo.getId());
    }
}
