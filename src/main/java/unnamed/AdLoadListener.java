/*
 * Callback for one ad request: AdRequester calls onAdLoaded with a non-empty group, or onError
 * with one of its error codes.
 */
package unnamed;

import androidx.annotation.NonNull;

/**
 * Hears the outcome of an ad request.
 */
public interface AdLoadListener {
    void onAdLoaded(@NonNull AdGroup adGroup);

    void onError(int code, @NonNull String msg);
}
