/*
 * The success and failure callbacks for one HttpDispatcher request, called on the thread that ran
 * it, with a ResponseInfo describing the response.
 */
package unnamed;

/**
 * Receives the outcome of an HttpRequest.
 */
public interface HttpCallback {
    /**
     * A response from the network; SplashAdProvider gives 3 to one from the local store.
     */
    int TYPE_NETWORK = 1;

    void onSuccess(String response, ResponseInfo info);

    /**
     * @param errorCode the HTTP status of an answer other than 2xx, ERROR_TIMEOUT or ERROR_IO
     */
    void onFailure(int errorCode, ResponseInfo info);

    /**
     * These codes are negative, so onFailure's errorCode never confuses them with an HTTP status.
     */
    int ERROR_IO = -1;
    int ERROR_TIMEOUT = -4;

    /**
     * The source of a response and its code (the HTTP status, or the ad type id of a stored one).
     */
    class ResponseInfo {
        /**
         * Mutable so the dispatcher can fill it in as the request goes on.
         */
        public int type;
        public int code;
    }
}
