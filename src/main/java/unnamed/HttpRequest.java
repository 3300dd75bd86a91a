/*
 * An immutable request built through Builder. The method defaults to GET, the tag to an empty
 * string and both timeouts to 5000 ms. HttpDispatcher reads the package-visible fields directly.
 */
package unnamed;

/**
 * One request for HttpDispatcher.
 */
public final class HttpRequest {
    final String method;
    final String url;
    final String body;
    final String tag;
    /**
     * When true, the dispatcher adds Accept-Encoding: gzip.
     */
    final boolean aggregate;
    final int connectTimeout;
    final int readTimeout;
    final HttpCallback callback;

    private HttpRequest(Builder builder) {
        method = builder.method;
        url = builder.url;
        body = builder.body;
        tag = builder.tag;
        aggregate = builder.aggregate;
        // A one-element array sets both timeouts, so {3000} gives 3000 ms to connect and 3000 ms
        // to read. Elements past the second are ignored.
        connectTimeout = builder.timeouts[0];
        readTimeout = builder.timeouts.length > 1 ? builder.timeouts[1] : builder.timeouts[0];
        callback = builder.callback;
    }

    public static final class Builder {
        private String method = "GET";
        /**
         * This has no default and build does not check it; a missing URL fails only inside the
         * dispatcher, where it is reported as ERROR_IO.
         */
        private String url;
        private String body;
        private String tag = "";
        private boolean aggregate;
        private int[] timeouts = {5000, 5000};
        private HttpCallback callback;

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * An aggregated request asks the server for a compressed answer.
         */
        public Builder aggregate(boolean aggregate) {
            this.aggregate = aggregate;
            return this;
        }

        /**
         * @param timeouts connect and read timeouts in ms; one value serves for both
         */
        public Builder timeouts(int[] timeouts) {
            // Null or empty arrays are ignored and the current timeouts stay. That is how a null
            // from an item falls back to the defaults.
            if (timeouts != null && timeouts.length > 0) {
                this.timeouts = timeouts;
            }
            return this;
        }

        public Builder callback(HttpCallback callback) {
            this.callback = callback;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
