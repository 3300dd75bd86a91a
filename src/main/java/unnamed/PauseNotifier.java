/*
 * A Runnable that carries the percent taken when it was made. The listener and the ad id are read
 * from the downloader only when it runs.
 */
package unnamed;

/**
 * Tells the downloader's listener that the download is paused.
 */
final class PauseNotifier implements Runnable {
    private final FileDownloader downloader;
    private final float percent;

    PauseNotifier(FileDownloader downloader, float percent) {
        this.downloader = downloader;
        this.percent = percent;
    }

    @Override
    public void run() {
        downloader.listener.onPause(downloader.adInfo.getId(), percent);
    }
}
