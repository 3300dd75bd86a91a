/*
 * Generic callback that reports either a typed result or an error code with a message.
 */
package unnamed;

interface ResultCallback<T> {
    void onSuccess(T result);
    void onError(int errorCode, String message);
}
