/*
 * Connects AdRequester to the app's callback for native ads. It builds a NATIVE request for the
 * slot with the caller's timeout and sends it at once. Each AdItem of the loaded group is wrapped
 * as a NativeAd on the SDK's context, and errors pass through with their code and message
 * unchanged.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.mcto.sspsdk.IQyNativeAd;
import com.mcto.sspsdk.QyAdSlot;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the native ads of a slot.
 */
final class NativeAdLoader {
    private NativeAdLoader() {
    }

    /**
     * Requests the slot's native ads and hands each loaded item, wrapped as a native ad, to the
     * callback; a failed request reaches its onError. Needs a started SDK; the callback runs on a
     * background thread.
     */
    static void load(final QyAdSlot slot, int timeout, final ResultCallback<List<IQyNativeAd>> callback) {
        AdRequester.builder()
                .listener(new AdLoadListener() {
                    @Override
                    public void onAdLoaded(@NonNull AdGroup adGroup) {
                        // Ads keep the group's order; an empty group gives onSuccess an empty list
                        // rather than an error.
                        List<IQyNativeAd> ads = new ArrayList<>(adGroup.items.size());
                        for (AdItem item : adGroup.items) {
                            // Each ad is built on the SDK's stored context rather than one from
                            // the caller, and all of them share the same slot.
                            ads.add(new NativeAd(ContextHolder.getContext(), slot, item));
                        }
                        callback.onSuccess(ads);
                    }

                    @Override
                    public void onError(int code, @NonNull String msg) {
                        callback.onError(code, msg);
                    }
                })
                .slot(slot)
                .adType(AdType.NATIVE)
                .timeout(timeout)
                .build()
                .request();
    }
}
