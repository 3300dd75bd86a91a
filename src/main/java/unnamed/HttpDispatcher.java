/*
 * A single-instance HTTP client. enqueue hands the request to TaskExecutor, and execute opens the
 * connection, writes an optional form body, checks the status and reads the whole body into a
 * UTF-8 string. Every outcome reaches the request's callback on the worker thread. A 2xx body goes
 * to onSuccess and any other status goes to onFailure with that code. A socket timeout gives
 * ERROR_TIMEOUT and any other exception ERROR_IO. The connection is disconnected on every path.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * The SDK's HTTP queue: each request runs on TaskExecutor and its callback hears the outcome.
 */
public final class HttpDispatcher {
    private static final HttpDispatcher INSTANCE = new HttpDispatcher();

    private HttpDispatcher() {
    }

    public static HttpDispatcher getInstance() {
        return INSTANCE;
    }

    public void enqueue(final HttpRequest request) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                execute(request);
            }
        });
    }

    private static void execute(HttpRequest request) {
        // There is one info per request; its code stays 0 when the request fails before a status
        // is read.
        HttpCallback.ResponseInfo info = new HttpCallback.ResponseInfo();
        info.type = HttpCallback.TYPE_NETWORK;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod(request.method);
            connection.setConnectTimeout(request.connectTimeout);
            connection.setReadTimeout(request.readTimeout);
            // Every request carries the same User-Agent that pingbacks report in "ua".
            connection.setRequestProperty("User-Agent", DeviceInfo.getInstance().getUserAgent());
            if (request.aggregate) {
                // Only aggregated requests ask for gzip; the check below decides whether to
                // decompress.
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (request.body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    // The body is sent as UTF-8 bytes exactly as given, so the caller must already
                    // have form-encoded it.
                    out.write(request.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            info.code = connection.getResponseCode();
            // For example, a 404 calls onFailure(404, info) with info.code set to 404, and no body
            // is read.
            if (info.code < 200 || info.code >= 300) {
                fail(request, info.code, info);
                return;
            }
            InputStream in = connection.getInputStream();
            // The stream is decompressed only when the response declares gzip encoding.
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = in) {
                byte[] buffer = new byte[4096];
                int read;
                // The whole body is held in memory before the callback sees it.
                while ((read = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
            }
            if (request.callback != null) {
                // Decoded as UTF-8 whatever charset the response declares.
                request.callback.onSuccess(bytes.toString("UTF-8"), info);
            }
        } catch (SocketTimeoutException ex) {
            // This catch comes before the general one, so a timeout reaches the callback as
            // ERROR_TIMEOUT, which EventReporter counts separately.
            Logger.d("ssp_http", "timeout: " + request.tag, ex);
            fail(request, HttpCallback.ERROR_TIMEOUT, info);
        } catch (Exception ex) {
            // An exception thrown by onSuccess itself is also caught here and is then reported
            // through onFailure as ERROR_IO.
            Logger.d("ssp_http", "request failed: " + request.tag, ex);
            fail(request, HttpCallback.ERROR_IO, info);
        } finally {
            if (connection != null) {
                // Released on every path, including failures and the early return for a non-2xx
                // status.
                connection.disconnect();
            }
        }
    }

    private static void fail(HttpRequest request, int errorCode, HttpCallback.ResponseInfo info) {
        // A request without a callback is sent without anyone hearing its outcome.
        if (request.callback != null) {
            request.callback.onFailure(errorCode, info);
        }
    }
}
