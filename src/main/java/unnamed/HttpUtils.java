/*
 * Builds a connection that is configured but not yet connected. The caller starts the exchange by
 * reading or writing it, and must disconnect it.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Opens HTTP connections.
 */
final class HttpUtils {
    private HttpUtils() {
    }

    /**
     * Opens a connection with the method, the timeout (ms) for connecting and reading, and the
     * request headers (may be null).
     */
    static HttpURLConnection openConnection(String url, String method, int timeout,
                                            Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // One value serves both phases, so 5000 gives 5 s to connect and 5 s for each read.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // A later entry with the same header name replaces the earlier value.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }
}
