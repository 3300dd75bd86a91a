/*
 * Runnable that carries a start notice's byte counts to whatever thread runs it.
 */
package unnamed;

/**
 * Tells the downloader's listener that the download starts.
 */
final class StartNotifier implements Runnable {
    private final FileDownloader downloader;
    private final long total;
    private final long downloaded;

    StartNotifier(FileDownloader downloader, long total, long downloaded) {
        this.downloader = downloader;
        this.total = total;
        this.downloaded = downloaded;
    }

    @Override
    public void run() {
        // The listener and ad info are read when this runs, not when it is built; the counts are
        // the ones captured at construction.
        downloader.listener.onStart(downloader.adInfo.getId(), total, downloaded);
    }
}
