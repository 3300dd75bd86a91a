/*
 * Fills a disk cache of creative files ahead of time. preload queues one background fetch per
 * non-empty creative URL, and each fetch downloads to a file named by AdDataUtils.hash of the URL
 * under the cache directory. Downloads go to a ".part" file that is renamed only on success, so a
 * cache file exists only for a completed download. ContextHolder must already hold a context,
 * since getCacheFile reads it.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Fetches creatives into the cache folder ahead of their show.
 */
final class CreativePreloader {
    private static final CreativePreloader INSTANCE = new CreativePreloader();

    /**
     * The timeout in milliseconds passed to HttpUtils.openConnection.
     */
    private static final int TIMEOUT_MS = 10000;

    private CreativePreloader() {
    }

    static CreativePreloader getInstance() {
        return INSTANCE;
    }

    /**
     * Fetches each creative of the set on a background thread, skipping those already cached.
     * A null set is nothing to do.
     */
    void preload(CreativeSet set) {
        if (set == null) {
            return;
        }
        // Each URL gets its own task, so two creatives that share a URL can be fetched at the same
        // time.
        for (Creative creative : set.creatives) {
            final String url = creative.url;
            // Creatives with an empty URL are skipped.
            if (StringUtils.isEmpty(url)) {
                continue;
            }
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    fetch(url);
                }
            });
        }
    }

    /**
     * The cache file of a creative URL.
     */
    static File getCacheFile(String url) {
        File dir = new File(ContextHolder.getContext().getCacheDir(), "ssp_creatives");
        // The name depends only on the hash of the URL, so the same URL always maps to the same
        // file.
        return new File(dir, AdDataUtils.hash(url));
    }

    private static void fetch(String url) {
        File file = getCacheFile(url);
        // An existing file means an earlier fetch completed, since only a finished part file is
        // renamed to this name.
        if (file.exists()) {
            return;
        }
        // Writing to a temporary sibling file keeps a half-written download from being taken as
        // cached.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // Creates the ssp_creatives folder on first use; the result is not checked, so a
            // failure shows up only when the part file is opened.
            file.getParentFile().mkdirs();
            connection = HttpUtils.openConnection(url, "GET", TIMEOUT_MS, null);
            // Any status other than 200, redirects included, writes nothing and leaves no file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.d("ssp_preload", "creative " + url + ": " + connection.getResponseCode(), null);
                return;
            }
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // If the rename fails, the part file is removed, so no leftover part remains.
            if (!part.renameTo(file)) {
                part.delete();
            }
        } catch (Exception ex) {
            Logger.d("ssp_preload", "creative " + url, ex);
            // Any failure, including a broken stream, removes the partial file so that a later
            // preload starts from scratch.
            part.delete();
        } finally {
            // disconnect runs on every path, including the early return for a bad status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
