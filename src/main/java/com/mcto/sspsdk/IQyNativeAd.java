/*
 * Contract between the SDK and the host app for one loaded native ad. The app reads the ad's
 * content through the getters and draws its own layout. It then calls registerViewForInteraction,
 * after which the SDK places the video view in the container and reports taps on the click,
 * creative, download and close views to an IQyNativeAdInteractionListener. Video playback and app
 * download progress reach the app through IQyVideoAdListener and IQyAppDownloadListener, each set
 * separately. setActivityForDownloadApp supplies the Activity used for app downloads.
 */
package com.mcto.sspsdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * A loaded native ad: its content for the app to draw, and the views the app registers for it.
 */
public interface IQyNativeAd {
    View getAdView();

    /**
     * The click-through type code: 1 landing page, 11 direct download, 14 deeplink, 67 registration.
     */
    int getClickThroughType();

    QyImage getIcon();

    QyImage getCoverImage();

    String getTitle();

    String getName();

    String getButtonText();

    /**
     * The video's duration in milliseconds.
     */
    long getDuration();

    int getTemplateType();

    /**
     * Marked NonNull, so callers may read it without a null check.
     */
    @NonNull
    Map<String, String> getAdExtra();

    /**
     * The advertiser's app information, or null when the ad does not ask to show it.
     */
    @Nullable
    IQyAppComplianceInfo getAppComplianceInfo();

    void setAppVideoAdListener(@NonNull IQyVideoAdListener listener);

    void setActivityForDownloadApp(Activity activity);

    /**
     * Puts the ad's video view in the container and binds taps on the click, creative and close
     * views.
     */
    void registerViewForInteraction(@NonNull ViewGroup container, @NonNull List<View> clickViews,
                                    @Nullable List<View> creativeViews, @Nullable View closeView,
                                    IQyNativeAdInteractionListener listener);

    /**
     * As the overload above, with download views as well.
     */
    void registerViewForInteraction(@NonNull ViewGroup container, @NonNull List<View> clickViews,
                                    @Nullable List<View> creativeViews, @Nullable List<View> download,
                                    @Nullable View closeView, IQyNativeAdInteractionListener listener);

    void destroy();

    void render();

    void setDownloadListener(@NonNull IQyAppDownloadListener listener);

    /**
     * Hears taps on the registered views.
     */
    interface IQyNativeAdInteractionListener {
        void onAdClicked(View view, IQyNativeAd ad);

        void onAdClose(IQyNativeAd ad);
    }

    /**
     * Hears the ad's video playback; positions and durations are in milliseconds.
     */
    interface IQyVideoAdListener {
        void onVideoLoad(IQyNativeAd ad);

        void onVideoAdStartPlay(IQyNativeAd ad);

        void onVideoAdPaused(IQyNativeAd ad);

        void onVideoAdContinuePlay(IQyNativeAd ad);

        void onProgressUpdate(IQyNativeAd ad, long progress, long duration);

        void onVideoAdComplete(IQyNativeAd ad);

        void onVideoError(IQyNativeAd ad, int what, int extra);
    }
}
