/*
 * A native ad view built on AdBaseView, which supplies interactionFlags, adData, videoView and the
 * video callback. This subclass only decides when to report the impression and start playback.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

import com.mcto.sspsdk.QyAdSlot;

/**
 * The native ad handed to the app.
 */
final class NativeAd extends AdBaseView {

    NativeAd(@NonNull Context context, @NonNull QyAdSlot adSlot, @NonNull AdItem adData) {
        super(context, adSlot, adData);
    }

    /**
     * Once the video view is ready (bit 1) the ad's impression is reported, a single time, and a
     * video ad starts playing.
     */
    @Override
    protected void refreshState() {
        // One check gates both steps, so playback never starts without the impression report in
        // the same call.
        if ((interactionFlags & 1) == 0 || adData.isImpressionTracked()) {
            return;
        }
        EventReporter.getInstance().report(adData, AdEventType.AD_EVENT_IMPRESSION, null);
        if (adData.hasVideoUrl()) {
            videoView.play(adData, getVideoCallback());
        }
    }
}
