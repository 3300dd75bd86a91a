/*
 * Serves fixed byte bodies over HTTP on a free loopback port and records each request, so a test
 * can register bodies with put, point code at url, then check traffic with await or the public
 * lists. A Range request starts the body at its offset. When holdAt is set, a full request sends
 * only its first holdAt bytes and then waits on the shared rangeAsked future until a later Range
 * request completes it or ten seconds pass.
 */
package unnamed;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * A server on 127.0.0.1 for tests: answers each path with the bytes put for it (404 otherwise),
 * honours "Range: bytes=N-", can hold a body back until a Range request comes, and records every
 * request as "METHOD /path?query" with its body.
 */
final class TestServer implements AutoCloseable {
    /**
     * Kept in arrival order and copy-on-write, so await can iterate while handler threads keep
     * adding.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Keyed by request line, so a second identical request replaces the earlier body.
     */
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final Map<String, byte[]> routes = new ConcurrentHashMap<>();
    private final HttpServer server;
    /**
     * Completed once and never reset, so only the first hold in a server's life actually waits.
     */
    private final CompletableFuture<Void> rangeAsked = new CompletableFuture<>();
    /** Bytes of a whole body sent before its rest waits for a Range request; 0 sends it at once. */
    volatile int holdAt;

    TestServer() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // The body is stored before the line is added, so once await returns a line its body
            // is already present.
            bodies.put(line, body.toString(StandardCharsets.UTF_8));
            requests.add(line);
            // Looked up by path alone, so the query string changes only the recorded line, never
            // the body served.
            byte[] data = routes.get(exchange.getRequestURI().getPath());
            if (data == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Takes the digits before the dash, so "bytes=1024-" gives 1024; a missing header or
            // "bytes=0-" gives 0 and is answered as a plain 200.
            int from = range != null ? Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1")) : 0;
            if (from > 0 && holdAt > 0) {
                // the held bodies go on first
                rangeAsked.complete(null);
                LockSupport.parkNanos(300_000_000L);
            }
            // The length is what remains, so a 10-byte body asked from 4 is sent as 206 with
            // length 6.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only a full request holds; with holdAt 4 on 10 bytes it writes bytes 0 to 3,
                // flushes them to the client, waits, then writes bytes 4 to 9.
                int held = from == 0 && holdAt > 0 ? holdAt : data.length;
                out.write(data, from, held - from);
                if (held < data.length) {
                    out.flush();
                    rangeAsked.completeOnTimeout(null, 10, TimeUnit.SECONDS).join();
                    out.write(data, held, data.length - held);
                }
            }
        });
        // Separate threads are needed because a held response blocks its thread until the Range
        // request it waits for is handled.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    TestServer put(String path, String body) {
        return put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    TestServer put(String path, byte[] body) {
        routes.put(path, body);
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Waits up to ten seconds for a request whose line starts with the prefix.
     */
    String await(String prefix) throws InterruptedException {
        // Polls 200 times at 50 ms, about ten seconds, and returns the earliest matching line,
        // even one an earlier call already returned.
        for (int i = 0; i < 200; i++) {
            for (String request : requests) {
                if (request.startsWith(prefix)) {
                    return request;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no request " + prefix + " in " + requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
