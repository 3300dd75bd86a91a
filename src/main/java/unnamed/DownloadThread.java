/*
 * A worker thread for one resumable download run. It opens the connection, seeks the file to the
 * bytes already on disk, and streams chunks until the expected total is reached, the stream ends
 * or stopDownload is called. Each chunk's write, count and progress report happen under the
 * thread's own lock, which stopDownload also takes. The owner reads isCompleted, isFailed and
 * getResult afterwards.
 */
package unnamed;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Fetches a file from the byte already downloaded on (a Range request) to its end, writes the
 * bytes at that offset and adds each chunk to the downloader's progress until it is stopped.
 */
final class DownloadThread extends Thread {
    private static final String TAG = "ssp_download_thread";

    private final FileDownloader downloader;
    private final String url;
    private final File file;
    private final long total;
    private final long downloaded;
    private volatile boolean stopped;
    private volatile boolean completed;
    private volatile boolean failed;
    /**
     * Counts only the bytes of this run, so downloaded + result is the file offset reached so far.
     */
    private volatile long result = 0L;

    DownloadThread(FileDownloader downloader, String url, File file, long total, long downloaded) {
        this.downloader = downloader;
        this.url = url;
        this.file = file;
        this.total = total;
        this.downloaded = downloaded;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // With nothing on disk no Range header is sent; 1024 stored bytes give "bytes=1024-",
            // which asks for the rest from that offset. Connecting and reading each have 5000 ms.
            connection = HttpUtils.openConnection(url, "GET", 5000, downloaded > 0
                    ? Collections.singletonMap("Range", "bytes=" + downloaded + "-") : null);
            try (InputStream in = connection.getInputStream();
                 RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                // Writing resumes at the stored offset so earlier bytes are kept; "rw" creates the
                // file when it is absent.
                out.seek(downloaded);
                byte[] buffer = new byte[8192];
                int count;
                // The loop also ends once downloaded + result reaches total, even if the stream
                // still has data.
                while (!stopped && downloaded + result < total && (count = in.read(buffer)) != -1) {
                    synchronized (this) {
                        // This check is repeated under the lock, so once stopDownload has returned
                        // no further chunk is written or counted.
                        if (stopped) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        result += count;
                        downloader.addProgress(count);
                    }
                }
            }
            // This is true whenever the loop ends without a stop, whether it reached total or the
            // end of the stream.
            completed = !stopped;
        } catch (Exception ex) {
            Logger.d(TAG, "download failed.", ex);
            failed = true;
            // -1 marks a failure before any byte was written; after a partial write the count is
            // kept, matching the progress already added.
            if (result == 0L) {
                result = -1L;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Once this returns the thread writes and counts no more bytes.
     */
    synchronized void stopDownload() {
        // Taking the lock waits for a chunk in progress to be written and counted, so the stop
        // holds from the moment this returns.
        stopped = true;
    }

    boolean isCompleted() {
        return completed;
    }

    boolean isFailed() {
        return failed;
    }

    /**
     * The bytes written so far; -1 when the thread failed before writing any.
     */
    long getResult() {
        return result;
    }
}
