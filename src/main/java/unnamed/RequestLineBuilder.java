/*
 * Builds an HTTP/1.1 request line from the method, a target whose form depends on the request and
 * the proxy type, and the version.
 */
package unnamed;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;

import java.net.Proxy;

public final class RequestLineBuilder {
    static String buildRequestLine(Request request, Proxy.Type type) {
        StringBuilder requestLine = new StringBuilder();
        requestLine.append(request.method());
        requestLine.append(' ');
        if (isAbsoluteForm(request, type)) {
            requestLine.append(request.httpUrl());
        } else {
            requestLine.append(getRequestPath(request.httpUrl()));
        }
        requestLine.append(" HTTP/1.1");
        return requestLine.toString();
    }

    private static boolean isAbsoluteForm(Request request, Proxy.Type type) {
        return !request.isHttps() && type == Proxy.Type.HTTP;
    }

    public static String getRequestPath(HttpUrl httpUrl) {
        String encodedPath = httpUrl.encodedPath();
        String encodedQuery = httpUrl.encodedQuery();
        // A null query leaves the path bare, but an empty query still adds "?".
        return encodedQuery != null ? encodedPath + "?" + encodedQuery : encodedPath;
    }
}
