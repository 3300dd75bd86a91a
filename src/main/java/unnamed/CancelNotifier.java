/*
 * A Runnable that reports a download's cancellation, by its AdInfo id, to the given
 * FileDownloader's listener on whatever thread runs it.
 */
package unnamed;

/**
 * Tells the downloader's listener that the download is cancelled.
 */
final class CancelNotifier implements Runnable {
    private final FileDownloader downloader;

    CancelNotifier(FileDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void run() {
        // listener and adInfo are read when this runs, not when the notifier is constructed.
        downloader.listener.onCancel(downloader.adInfo.getId());
    }
}
