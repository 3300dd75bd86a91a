/*
 * Stand-in for the ad server, which is not rebuilt here. It answers the ad request (GET /ad) with
 * ad-response.json beside this file, "{base}" replaced by the address it was reached at; serves the
 * files under files/ (creatives and the APK, with "Range: bytes=N-"); answers pingbacks (POST
 * /pingback, printed URL-decoded) and every other request (tracking) with 200; and prints each
 * request line. Run from the project root: java stubs/server/AdServer.java [port, default 8080]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class AdServer {
    private static final Path HOME = Path.of("stubs", "server");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", AdServer::handle);
        server.start();
        System.out.println("stand-in ad server on http://localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (path.equals("/pingback")) {
            System.out.println("  " + URLDecoder.decode(body, StandardCharsets.UTF_8));
        }
        byte[] data = new byte[0];
        int status = 200;
        int from = 0;
        if (path.equals("/ad")) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            data = Files.readString(HOME.resolve("ad-response.json")).replace("{base}", base)
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/files/")) {
            Path file = HOME.resolve("files").resolve(path.substring(7)).normalize();
            if (file.startsWith(HOME.resolve("files")) && Files.isRegularFile(file)) {
                data = Files.readAllBytes(file);
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range != null && range.matches("bytes=\\d+-.*")) {
                    from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                    status = 206;
                }
            } else {
                status = 404;
            }
        }
        exchange.sendResponseHeaders(status, data.length - from == 0 ? -1 : data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }
}
