package unnamed;

/**
 * The ad server's URLs. The server is a setting: the system property "ssp.server" or setServer.
 */
public final class SspUrls {
    /**
     * volatile so a setServer on one thread reaches readers on others.
     */
    private static volatile String server = System.getProperty("ssp.server", "http://localhost:8080");

    private SspUrls() {
    }

    public static void setServer(String baseUrl) {
        server = baseUrl;
    }

    public static String getServer() {
        return server;
    }

    public static String getAdUrl() {
        return server + "/ad";
    }

    public static String getPingbackUrl() {
        return server + "/pingback";
    }
}
