/*
 * Shares one download per AdInfo id among all ads that show it. Each id gets an Entry that binds a
 * FileDownloader to the first AdInfo seen for that id and listens to it. Every downloader notice
 * becomes a DownloadTask (id, status, progress) that is pushed to each registered Callback.
 * Callers register with addCallback to get the current snapshot, call start or pause, and
 * unregister with removeCallback. Status codes follow AdInfo's: 1 downloading, 2 paused, 3
 * cancelled, 5 downloaded, 6 failed.
 */
package com.mcto.sspsdk.e.m;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AdInfo;
import unnamed.ContextHolder;
import unnamed.DownloadListener;
import unnamed.DownloadTask;
import unnamed.FileDownloader;

/**
 * The download manager of direct-download ads: one FileDownloader per AdInfo id, whose notices
 * become DownloadTask snapshots handed to every callback registered for that id.
 */
public final class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    /**
     * Keyed by AdInfo id and guarded by this object's monitor. No method here removes an entry, so
     * an id's Entry and downloader stay for the life of the manager.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the callback for the download of info and returns its current snapshot.
     */
    public synchronized DownloadTask addCallback(AdInfo info, Callback callback) {
        // entry creates the Entry on first use, so registering a callback alone is enough to bind
        // the downloader and build the first snapshot.
        Entry entry = entry(info);
        entry.callbacks.add(callback);
        // Returning the snapshot lets the caller show the current state at once, before any notice
        // arrives.
        return entry.task;
    }

    /**
     * Unregisters the callback from the download of info.
     */
    public synchronized void removeCallback(AdInfo info, Callback callback) {
        Entry entry = entries.get(info.getId());
        if (entry != null) {
            entry.callbacks.remove(callback);
        }
    }

    /**
     * Starts or resumes the download of info with its URL, tracking info and download type;
     * a downloaded APK is handed to the installer again.
     */
    public void start(AdInfo info) {
        // Only the map lookup runs under the lock. The field copies and the downloader start
        // happen outside it, so any notice start delivers on this thread is published without the
        // manager's lock held.
        Entry entry;
        synchronized (this) {
            entry = entry(info);
        }
        // The stored AdInfo for the id may be an older object. The caller's current URL, tracking
        // info and download type are copied onto it, because the downloader is bound to that
        // stored object.
        entry.info.setUrl(info.getUrl());
        entry.info.setTrackingInfo(info.getTrackingInfo());
        entry.info.setDownloadType(info.getDownloadType());
        // Set before start so that the onStart notice from this call is published; an onStart
        // produced by bind alone is ignored.
        entry.started = true;
        entry.downloader.start();
    }

    /**
     * Pauses the running download of info.
     */
    public void pause(AdInfo info) {
        Entry entry;
        synchronized (this) {
            // Uses get rather than entry, so pausing an id that was never seen creates nothing.
            entry = entries.get(info.getId());
        }
        if (entry != null) {
            entry.downloader.pause();
        }
    }

    /**
     * Callers must hold the manager's lock, because this reads and writes the unsynchronized
     * HashMap.
     */
    private Entry entry(AdInfo info) {
        Entry entry = entries.get(info.getId());
        if (entry == null) {
            entry = new Entry(info);
            entries.put(info.getId(), entry);
        }
        return entry;
    }

    /**
     * Receives each new snapshot of a download.
     */
    public interface Callback {
        void onTaskChanged(DownloadTask task);
    }

    /**
     * The downloader of one id, bound to the first AdInfo of that id, and its callbacks.
     */
    private static final class Entry implements DownloadListener {
        final AdInfo info;
        final FileDownloader downloader = new FileDownloader(ContextHolder.getContext());
        /**
         * CopyOnWriteArrayList lets publish iterate while other threads add or remove callbacks,
         * without a ConcurrentModificationException.
         */
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        /**
         * volatile because publish replaces it on whatever thread delivers notices, while
         * addCallback reads it under the manager's lock.
         */
        volatile DownloadTask task;
        volatile boolean started;

        Entry(AdInfo info) {
            this.info = info;
            downloader.bind(info, this);
            // A stored download left downloading is not running until started again.
            int status = info.getStatus();
            // A stored status of 1 becomes 2. For example, a download left at 1 with 40 percent
            // shows as paused at 40 until start is called. Every other status passes through
            // unchanged.
            task = new DownloadTask(info.getId(), status == 1 ? 2 : status, downloader.getProgress());
        }

        private void publish(int status, int progress) {
            // The field is replaced before any callback runs, so an addCallback made from inside a
            // callback returns this newest snapshot.
            task = new DownloadTask(info.getId(), status, progress);
            for (Callback callback : callbacks) {
                callback.onTaskChanged(task);
            }
        }

        /**
         * The notice of a stored download picked up by bind is already in the first snapshot.
         */
        @Override
        public void onStart(String id, long totalBytes, long downloadedBytes) {
            if (started) {
                // Progress is computed from bytes: 30 of 120 bytes gives 30 * 100 / 120 = 25. An
                // unknown total of 0 gives 0 instead of dividing by zero, and the multiplication
                // is done in long.
                publish(1, totalBytes > 0 ? (int) (downloadedBytes * 100 / totalBytes) : 0);
            }
        }

        /**
         * Progress posted before a pause, failure or completion arrives late and is dropped.
         */
        @Override
        public void onProgress(String id, long downloadedBytes, float percent, float speed) {
            if (info.getStatus() == 1) {
                // The float percent is truncated, so 99.9 is published as 99.
                publish(1, (int) percent);
            }
        }

        @Override
        public void onPause(String id, float percent) {
            publish(2, (int) percent);
        }

        @Override
        public void onCancel(String id) {
            // Cancelling resets progress to 0, and failure below does the same.
            publish(3, 0);
        }

        @Override
        public void onFailure(String id) {
            publish(6, 0);
        }

        @Override
        public void onComplete(String id, String filePath) {
            publish(5, 100);
        }
    }
}
