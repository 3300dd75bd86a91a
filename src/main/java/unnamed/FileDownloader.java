/*
 * Downloads one ad's APK into the download directory, resumes it across sessions, reports progress
 * to a listener and hands the finished file to the installer. bind() must run first: it attaches
 * the AdInfo and listener and restores the stored record, byte count and target file from AdStore.
 * start() posts startDownload to TaskExecutor, which sizes the file, launches a DownloadThread and
 * then polls once a second. Because of that polling, pause() and cancel() only set requestState
 * and take effect at the next poll. Every run ends in handleDownloaded, onPaused, a cancel branch
 * or onFailed, each of which updates the stored record and posts a notifier.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Downloader for files.
 */
public class FileDownloader {
    
    /**
     * Persistent AdInfo records keyed by ad id; the stored record is what bind() reads to resume a
     * download.
     */
    private AdStore adStore;

    /**
     * The ad being downloaded, set by bind(), so bind() must precede start(); its status is
     * persisted with each store update.
     */
    AdInfo adInfo;

    /**
     * Current worker; replaced when it reports failure, and null when nothing remained to
     * download.
     */
    private DownloadThread downloadThread;

    /**
     * initial status(before downloading).
     */
    private static final int STATUS_INIT = 0;

    /**
     * status of downloading.
     */
    private static final int STATUS_DOWNLOADING = 1;

    /**
     * status of pause.
     */
    private static final int STATUS_PAUSED = 2;

    /**
     * cancel status.
     */
    private static final int STATUS_CANCELLED = 3;

    /**
     * downloaded status.
     */
    private static final int STATUS_DOWNLOADED = 5;

    private static final String TAG = "ssp_downloader";

    /**
     * What the downloader is doing now; written by the worker and by start(), read from caller
     * threads, hence volatile.
     */
    private volatile int status = STATUS_INIT;

    /**
     * What callers have asked for; pause() and cancel() write it and the polling loop in
     * startDownload reads it.
     */
    private volatile int requestState = STATUS_INIT;

    /**
     * Bytes on disk for the current file; set from the file length in bind() or to 0 on a fresh
     * start, and only addProgress raises it.
     */
    private long downloadedBytes = 0L;

    /**
     * downloadedBytes at the previous poll, used to derive the speed over the last interval.
     */
    private long lastBytes = 0L;

    /**
     * Expected file size from the server's content length or the stored record; 0 means not yet
     * known.
     */
    private long totalBytes = 0L;

    private Context context;

    /**
     * Resolved target inside downloadDir; null when no usable stored file was found or the name
     * escaped the directory.
     */
    private File targetFile;

    private File downloadDir;

    /**
     * Receiver of all callbacks; every notification is posted through TaskExecutor rather than
     * called on the worker thread.
     */
    DownloadListener listener;

    /**
     * bind() and start() both treat a null downloadDir as unusable and do not download into it.
     */
    public FileDownloader(Context context) {
        this.context = context;
        downloadDir = FileUtils.getDownloadDir(context);
        adStore = AdStore.getInstance(context);
    }

    /**
     * Common failure exit: marks the download cancelled, discards the partial file and the stored
     * record so the next attempt starts from zero, and posts a failure notice.
     */
    private void onFailed() {
        status = STATUS_CANCELLED;
        adInfo.setStatus(6);
        downloadedBytes = 0;
        if (targetFile != null) {
            targetFile.delete();
        }
        adStore.delete(adInfo.getId());
        if (listener != null && adInfo != null) {
            TaskExecutor.getInstance().execute(new FailureNotifier(this));
        }
    }

    /**
     * Posts a callback only while the status is downloading, so calls made after a pause or cancel
     * has set another status produce nothing.
     */
    private void notifyProgress(final long downloaded, final float percent, final float speed) {
        if (listener == null || adInfo == null || status != STATUS_DOWNLOADING) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(FileDownloader.this.adInfo.getId(), downloaded, percent, speed);
            }
        });
    }

    /**
     * Runs on a TaskExecutor thread posted by start() and blocks until the download finishes,
     * pauses, is cancelled or fails.
     */
    static void startDownload(FileDownloader downloader) {
        float percent;
        long startTime;
        long downloadedNow;
        float speed;
        // Clears any earlier pause or cancel request so the new run is not stopped on its first
        // poll.
        downloader.requestState = STATUS_DOWNLOADING;
        if (!downloader.downloadDir.exists()) {
            if (!downloader.downloadDir.mkdirs()) {
                downloader.onFailed();
                return;
            }
        }
        // The file name comes from the ad data, so the path is checked to stay inside downloadDir
        // before anything is deleted or written.
        File candidate = new File(downloader.downloadDir, downloader.adInfo.getFileName());
        if (!isInsideDir(downloader.downloadDir, candidate)) {
            downloader.targetFile = null;
            downloader.onFailed();
            return;
        }
        downloader.targetFile = candidate;
        // A fresh download (stored status 0) discards any leftover file and needs the size from
        // the server before it can start.
        if (downloader.adInfo.getStatus() == STATUS_INIT) {
            if (downloader.targetFile.exists()) {
                downloader.targetFile.delete();
            }
            downloader.downloadedBytes = 0;
            // get total size from server
            downloader.totalBytes = fetchContentLength(downloader.adInfo.getUrl());
            if (downloader.totalBytes <= 0) {
                downloader.onFailed();
                return;
            }
            downloader.adInfo.setTotalBytes(downloader.totalBytes);
            HashMap<TrackingParamKey, Object> params = new HashMap<>();
            params.put(TrackingParamKey.KEY_DOWNLOAD_TYPE,
                    downloader.adInfo.getDownloadType());
            // From this insert on, bind() can find the record and resume from its stored size and
            // file name.
            downloader.adStore.insert(downloader.adInfo);
            EventReporter.getInstance().trackEvent(downloader.adInfo.getId(),
                    downloader.adInfo.getTrackingInfo(), AdEventType.AD_EVENT_DOWNLOAD, params);
        } else {
            // Resuming with the file gone: restart from byte 0, refetch the size only if it is
            // still unknown, and persist status 0 again.
            if (!downloader.targetFile.exists()) {
                downloader.downloadedBytes = 0;
                if (downloader.totalBytes <= 0) {
                    // get total size from server
                    downloader.totalBytes = fetchContentLength(downloader.adInfo.getUrl());
                    if (downloader.totalBytes <= 0) {
                        downloader.onFailed();
                        return;
                    }
                    downloader.adInfo.setTotalBytes(downloader.totalBytes);
                }
                downloader.adInfo.setStatus(STATUS_INIT);
                downloader.adStore.update(downloader.adInfo);
            }
        }
        // Reports the starting size and offset, e.g. total 1000 with 400 already on disk for a
        // resumed file.
        if (downloader.listener != null && downloader.adInfo != null) {
            TaskExecutor.getInstance().execute(new StartNotifier(downloader, downloader.totalBytes,
                    downloader.downloadedBytes));
        }
        // start downloading now.
        downloader.status = STATUS_DOWNLOADING;
        downloader.adInfo.setStatus(STATUS_DOWNLOADING);
        try {
            // When the file is already complete no worker starts; the loop then ends on its first
            // pass and the length check decides the result.
            if (downloader.downloadedBytes < downloader.totalBytes) {
                downloader.downloadThread = new DownloadThread(downloader, downloader.adInfo.getUrl(),
                        downloader.targetFile, downloader.totalBytes, downloader.downloadedBytes);
                downloader.downloadThread.setPriority(7);
                downloader.downloadThread.start();
            } else {
                downloader.downloadThread = null;
            }

            boolean running = true;
            // Seeds the speed measurement with the starting offset so resumed bytes are not
            // counted as speed.
            downloader.lastBytes = downloader.downloadedBytes;
            startTime = System.currentTimeMillis();
            while (running) {
                // pause
                if (downloader.requestState == STATUS_PAUSED) {
                    // onPaused stops the worker but keeps file and record, so a later start()
                    // resumes from downloadedBytes.
                    downloader.onPaused();
                    return;
                }

                // cancel
                if (downloader.requestState == STATUS_CANCELLED) {
                    // Unlike pause, cancel removes both the stored record and the partial file.
                    if (downloader.downloadThread != null) {
                        downloader.downloadThread.stopDownload();
                    }
                    downloader.status = STATUS_CANCELLED;
                    downloader.adInfo.setStatus(STATUS_INIT);
                    downloader.adStore.delete(downloader.adInfo.getId());
                    downloader.targetFile.delete();
                    if (downloader.listener != null) {
                        TaskExecutor.getInstance().execute(new CancelNotifier(downloader));
                    }
                    return;
                }

                // stop
                if (downloader.requestState == 4) {
                    if (downloader.status == STATUS_CANCELLED) {
                        return;
                    }
                    if (downloader.downloadThread == null) {
                        return;
                    }

                    downloader.downloadThread.stopDownload();
                    downloader.status = STATUS_CANCELLED;
                    downloader.notifyProgress(0, 0F, 0F);
                    if (downloader.listener != null) {
                        TaskExecutor.getInstance().execute(new CancelNotifier(downloader));
                    }
                    return;
                }

                if (downloader.requestState == STATUS_DOWNLOADING) {
                    downloader.status = STATUS_DOWNLOADING;
                }

                // download
                // a thread that failed before writing a byte ends the download as failed
                if (downloader.downloadThread != null && !downloader.downloadThread.isCompleted()
                        && downloader.downloadThread.getResult() != -1L) {
                    // A failed worker is replaced by one that resumes at the current
                    // downloadedBytes, so a retry continues rather than restarts.
                    if (downloader.downloadThread.isFailed()) {
                        downloader.downloadThread = new DownloadThread(downloader,
                                downloader.adInfo.getUrl(), downloader.targetFile,
                                downloader.totalBytes, downloader.downloadedBytes);
                        downloader.downloadThread.setPriority(7);
                        downloader.downloadThread.start();
                    }
                } else {
                    // The loop ends when there is no worker, it completed, or its result is -1;
                    // the byte count after the loop then decides success.
                    running = false;
                }

                // calculate
                downloadedNow = downloader.downloadedBytes;
                percent = ProgressUtils.percent(downloadedNow, downloader.totalBytes);
                // Elapsed seconds since the previous poll, as a float for the speed division.
                float span = (System.currentTimeMillis() - startTime) / 1000.0f;
                speed = 0.0F;
                if (span > 0) {
                    // KB/s over the last interval, truncated to one decimal: 150000 bytes in 1.0 s
                    // gives 146.48, times 10 is 1464.8, cast to 1464, divided back to 146.4.
                    speed = (int) (((downloader.downloadedBytes - downloader.lastBytes) / span / 1024)
                            * 10.0f) / 10.0f;
                }

                downloader.notifyProgress(downloadedNow, percent, speed);
                downloader.lastBytes = downloader.downloadedBytes;
                startTime = System.currentTimeMillis();

                // The one-second sleep bounds how quickly pause and cancel are noticed; an
                // interrupt lands in the catch and fails the download.
                Thread.sleep(1000);
            }

            // notify download progress
            downloader.notifyProgress(downloader.downloadedBytes, 100, 0F);
            // completed the downloading,check the file length.
            if (downloader.downloadedBytes == downloader.totalBytes) {
                downloader.status = STATUS_DOWNLOADED;
                downloader.requestState = STATUS_DOWNLOADED;
                downloader.handleDownloaded(downloader.targetFile.getAbsolutePath());
                return;
            }

            downloader.onFailed();
        } catch (Exception ex) {
            // Any exception from the loop, including an interrupted sleep, ends the run as a
            // failure and deletes the file.
            Logger.d(TAG, "file download exception.", ex);
            downloader.onFailed();
        }
    }

    /**
     * Checks the download is an APK by asking PackageManager to parse it; a file yielding no
     * package name is treated as failed and removed.
     */
    private void handleDownloaded(String filePath) {
        String packageName = null;
        try {
            PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(filePath,
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                packageName = pi.packageName;
            }
        } catch (Exception ex) {
            Logger.d(TAG, "getApkFileInfo: ", ex);
        }

        if (TextUtils.isEmpty(packageName)) {
            onFailed();
            return;
        }

        // The downloaded event is skipped when the ad already has status 5; the real package name
        // is added only when it differs from the one the ad declared.
        if (adInfo.getStatus() != STATUS_DOWNLOADED) {
            HashMap<TrackingParamKey, Object> params = new HashMap<>(8);
            if (!TextUtils.equals(packageName, adInfo.getPackageName())) {
                params.put(TrackingParamKey.KEY_REAL_APK_NAME, packageName);
            }

            params.put(TrackingParamKey.KEY_DOWNLOAD_TYPE,
                    adInfo.getDownloadType());
            EventReporter.getInstance().trackEvent(adInfo.getId(),
                    adInfo.getTrackingInfo(), AdEventType.AD_EVENT_DOWNLOADED, params);
        }
        // Stores the package name read from the archive over the advertised one and persists the
        // status that bind() later restores.
        adInfo.setStatus(STATUS_DOWNLOADED);
        adInfo.setPackageName(packageName);
        adStore.update(adInfo);
        if (listener != null && adInfo != null) {
            TaskExecutor.getInstance().execute(new CompleteNotifier(this, filePath));
        }

        // The install starts after the completion notice has been posted.
        FileUtils.installApk(filePath);
    }

    /**
     * get target file's content-length.
     * @param url The link of remote file.
     * @return The content-length.
     */
    private static long fetchContentLength(String url) {
        // A 2xx response yields the size; any other code, a null connection or an exception yields
        // 0, which every caller treats as failure.
        HttpURLConnection connection = null;
        try {
            // A GET with 5000 passed as the timeout; finally disconnects on every path, including
            // after the return below.
            connection = HttpUtils.openConnection(url, "GET", 5000, null);
            if (connection != null && connection.getResponseCode() >= 200
                    && connection.getResponseCode() < 300) {
                // getContentLengthLong exists from API 24 and returns -1 when the length is
                // unknown; below that a missing header makes parseLong throw into the catch.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? connection.getContentLengthLong()
                        : Long.parseLong(connection.getHeaderField("content-length"));
            }
        } catch (Exception ex) {
            Logger.d(TAG, "open HttpURLConnection failed.", ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return 0L;
    }

    /**
     * Acts once per pause and only while a worker exists; persisting status 2 makes the next
     * startDownload take the resume branch.
     */
    private void onPaused() {
        if (status != STATUS_PAUSED && this.downloadThread != null) {
            this.downloadThread.stopDownload();
            status = STATUS_PAUSED;
            adInfo.setStatus(STATUS_PAUSED);
            adStore.update(adInfo);

            long downloaded = downloadedBytes;
            notifyProgress(downloaded, ProgressUtils.percent(downloaded, totalBytes), 0F);

            // The pause notice carries the percent reached at the moment of pausing.
            final float progress = ProgressUtils.percent(downloadedBytes, totalBytes);
            if (listener != null && adInfo != null) {
                TaskExecutor.getInstance().execute(new PauseNotifier(this, progress));
            }
        }
    }

    /**
     * Synchronized because += on a long is not atomic, so concurrent increments could otherwise be
     * lost.
     */
    protected synchronized void addProgress(long bytes) {
        downloadedBytes += bytes;
    }

    /**
     * Compares canonical paths, which resolve '..' and symbolic links, with a trailing separator
     * so a sibling such as dl2 does not pass as inside dl. Example: dir /data/dl with name
     * ../x.apk resolves to /data/x.apk, which lacks the prefix /data/dl/ and is rejected. An I/O
     * error counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            Logger.d(TAG, "resolve file path failed.", ex);
            return false;
        }
    }

    /**
     * Must be called before start(). Every path that cannot resume leaves the ad at status 0, and
     * an unusable stored record is deleted.
     */
    public void bind(@NonNull AdInfo adInfo, @NonNull DownloadListener listener) {
        this.adInfo = adInfo;
        this.listener = listener;
        AdInfo adInfoStored = adStore.query(adInfo.getId());
        if (adInfoStored == null) {
            this.adInfo.setStatus(STATUS_INIT);
            return;
        }

        if (downloadDir == null) {
            this.adInfo.setStatus(STATUS_INIT);
            return;
        }
        
        File storedFile = new File(downloadDir, adInfoStored.getFileName());
        if (!isInsideDir(downloadDir, storedFile)) {
            adStore.delete(this.adInfo.getId());
            this.adInfo.setStatus(STATUS_INIT);
            return;
        }
        this.targetFile = storedFile;
        if (!targetFile.exists()) {
            adStore.delete(this.adInfo.getId());
            this.adInfo.setStatus(STATUS_INIT);
            return;
        }

        // The resume offset is the file's actual length rather than a stored counter.
        this.downloadedBytes = targetFile.length();
        this.totalBytes = adInfoStored.getTotalBytes();
        // A completed download restores status 5, so start() installs the file instead of
        // downloading again.
        if (adInfoStored.getStatus() == STATUS_DOWNLOADED) {
            this.status = STATUS_DOWNLOADED;
        }

        if (this.listener != null && this.adInfo != null) {
            TaskExecutor.getInstance().execute(new StartNotifier(this, totalBytes, downloadedBytes));
        }

        // Stored values overwrite those of the passed ad, so a resumed download keeps its original
        // URL, file name and size.
        this.adInfo.setUrl(adInfoStored.getUrl());
        this.adInfo.setStatus(adInfoStored.getStatus());
        this.adInfo.setFileName(adInfoStored.getFileName());
        this.adInfo.setTotalBytes(adInfoStored.getTotalBytes());
        this.adInfo.setExtraInfo(adInfoStored.getExtraInfo());
        this.adInfo.setDownloadType(adInfoStored.getDownloadType());
        adStore.update(this.adInfo);
    }

    /**
     * Whole percent, truncated: 750 of 1000 bytes gives 75; 0 while the size is unknown.
     */
    public int getProgress() {
        if (totalBytes > 0) {
            return (int) (downloadedBytes * 100 / totalBytes);
        }
        return 0;
    }

    int getStatus() {
        return status;
    }

    /**
     * Only records the request; the running loop notices it at its next poll, within about a
     * second.
     */
    public void pause() {
        requestState = STATUS_PAUSED;
    }

    /**
     * An already downloaded file is installed again instead of downloaded.
     */
    public void start() {
        if (status == STATUS_DOWNLOADED && targetFile != null
                && targetFile.exists()) {
            FileUtils.installApk(targetFile.getAbsolutePath());
            return;
        }

        // Repeat calls are ignored while a download is running.
        if (status == STATUS_DOWNLOADING) {
            return;
        }

        if (downloadDir == null) {
            if (listener != null && adInfo != null) {
                TaskExecutor.getInstance().execute(new FailureNotifier(this));
            }
            return;
        }

        // start downloading task now; a second start() before it runs finds it downloading.
        status = STATUS_DOWNLOADING;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FileDownloader.startDownload(FileDownloader.this);
            }
        });
    }

    /**
     * Like pause(), takes effect at the next poll, which then deletes the file and the record.
     */
    void cancel() {
        requestState = STATUS_CANCELLED;
    }
}
