/*
 * Wraps one ad item as a native ad. The constructor reads the creative JSON, the cover and an
 * optional app icon, and it registers for download-state updates when the click type is direct
 * download. registerViewForInteraction attaches a video view to the host container and binds touch
 * listeners to the caller's views, each tagged with a click area. Touches flow into handleClick,
 * which reports the click and passes it to ClickHandler. interactionFlags is shared with
 * VideoViewListener and the video callback, which set bits and then call the subclass's
 * refreshState. Playback, close and download events are reported through EventReporter and
 * forwarded to any listeners the caller has set.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mcto.sspsdk.IQyAppComplianceInfo;
import com.mcto.sspsdk.IQyAppDownloadListener;
import com.mcto.sspsdk.IQyNativeAd;
import com.mcto.sspsdk.QyAdSlot;
import com.mcto.sspsdk.QyImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Subclasses supply refreshState, which runs after each bit set in interactionFlags. The other
 * IQyNativeAd getters read straight from adData and creativeJson.
 */
abstract class AdBaseView implements IQyNativeAd {
    protected Context context;
    protected QyAdSlot adSlot;
    protected AdItem adData;
    protected JSONObject creativeJson;
    protected IQyNativeAdInteractionListener interactionListener;
    protected IQyVideoAdListener videoListener;
    protected IQyAppDownloadListener downloadListener;

    /**
     * Bit set: 1 is set by VideoViewListener when the video view is ready, and 2 is set by the
     * video callback's onStart. refreshState reads it in the subclass.
     */
    protected volatile int interactionFlags = 0;
    /**
     * Null until the first registerViewForInteraction call creates it; later calls reuse it.
     * destroy checks for null, so calling it before registration is fine.
     */
    protected AdVideoView videoView = null;
    protected ViewGroup container;
    protected PlayerConfig playerConfig;

    protected QyImage coverImage;
    /**
     * Stays null when the creative has no appIcon or it is empty.
     */
    protected QyImage icon;

    protected View adView;

    // set once the first touch has been taken as a click
    private AtomicBoolean clickHandled = new AtomicBoolean(false);

    /**
     * Both are set only for direct-download ads. downloadTask starts as the task returned by
     * addCallback and is replaced by each snapshot the download manager delivers.
     */
    private AdInfo downloadInfo;
    private DownloadTask downloadTask;

    /**
     * Field initializers run before this body, so downloadCallback already exists when
     * initDownloadTask registers it.
     */
    AdBaseView(@NonNull Context context, @NonNull QyAdSlot adSlot, @NonNull AdItem adData) {
        this.adSlot = adSlot;
        this.adData = adData;
        // The index is always set to 1 here, whatever value the item had before.
        adData.setIndexInSlot(1);
        this.context = context;
        this.creativeJson = adData.getCreativeObject();
        this.coverImage = new UrlImage(adData.getCoverUrl());
        String iconUrl = creativeJson.optString("appIcon");
        if (!TextUtils.isEmpty(iconUrl)) {
            this.icon = new UrlImage(iconUrl);
        }
        if (ClickThroughType.DIRECT_DOWNLOAD.equals(adData.getClickType())) {
            initDownloadTask();
        }
    }
    /**
     * One listener is shared by every GestureDetector built below. Returning true from
     * onSingleTapUp makes the detector's onTouchEvent return true for a completed tap, and onTouch
     * treats that as a click.
     */
    private static final GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    };
    /**
     * A null or empty list and null entries are skipped, so callers can pass optional views
     * directly. Each view gets its own GestureDetector, but clickHandled is one flag for the whole
     * ad.
     */
    private void bindClickListeners(List<View> views, final ClickArea area) {
        if (views == null || views.isEmpty()) {
            return;
        }
        for (View view : views) {
            if (view == null) {
                continue;
            }
            view.setOnTouchListener(new View.OnTouchListener() {
                final GestureDetector gestureDetector = new GestureDetector(context, tapListener);
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // For fling ads, the very first touch event on any bound view counts as a
                    // click, and only once per ad. Returning false leaves that event to the view's
                    // own handling. After that, all touches go through the tap detector.
                    if (adData.isFling() && clickHandled.compareAndSet(false, true)) {
                        handleClick(AdBaseView.this, event, area, v);
                        return false;
                    }
                    // Otherwise only a completed single tap counts as a click. Every event is
                    // consumed, so the view's own touch handling never runs.
                    if (gestureDetector.onTouchEvent(event)) {
                        handleClick(AdBaseView.this, event, area, v);
                    }
                    return true;
                }
            });
        }
    }


    abstract protected void refreshState();

    private VideoCallback videoCallback;
    /**
     * Built lazily on first use and then cached, so repeated calls return the same instance, and
     * it reports events against this ad view.
     */
    protected VideoCallback getVideoCallback() {
        if (videoCallback == null) {
            videoCallback = new VideoCallback() {
                @Override
                public void onError(AdItem ad, int what, int extra) {
                    if (videoListener != null) {
                        videoListener.onVideoError(AdBaseView.this, what, extra);
                    }
                }


                @Override
                public void onProgress(AdItem ad, long progress, long duration) {
                    EventReporter.getInstance().reportProgress(ad, (int) duration);
                    if (videoListener != null) {
                        videoListener.onProgressUpdate(AdBaseView.this, progress, duration);
                    }
                }

                @Override
                public void onStop(AdItem ad, long progress, long duration) {
                    // The stop is only reported; no listener is told.
                    EventReporter.getInstance().report(ad, AdEventType.AD_EVENT_STOP, null);
                }

                @Override
                public void onStart(AdItem ad) {
                    // bit 2 marks playback as started
                    interactionFlags |= 2;
                    // The flag is set before refreshState runs, so the subclass sees playback as
                    // started.
                    refreshState();
                    // Position and size are added only after a container has been registered. The
                    // size is written as width_height; for example, a 720 by 405 container gives
                    // 720_405.
                    HashMap<TrackingParamKey, Object> params = new HashMap<>(2);
                    if (container != null) {
                        params.put(TrackingParamKey.KEY_VIEW_COORDINATE, AdDataUtils.getViewCoordinate(container));
                        params.put(TrackingParamKey.KEY_AD_VIEW_RECT, container.getWidth() + "_" + container.getHeight());
                    }
                    EventReporter.getInstance().report(ad, AdEventType.AD_EVENT_START, params);
                    if (videoListener != null) {
                        videoListener.onVideoAdStartPlay(AdBaseView.this);
                    }
                }

                @Override
                public void onResume(AdItem ad) {

                }

                @Override
                public void onPaused(AdItem ad) {
                    if (videoListener != null) {
                        videoListener.onVideoAdPaused(AdBaseView.this);
                    }
                }

                @Override
                public void onContinuePlay(AdItem ad) {
                    if (videoListener != null) {
                        videoListener.onVideoAdContinuePlay(AdBaseView.this);
                    }
                }

                @Override
                public void onComplete(AdItem ad) {
                    EventReporter.getInstance().report(ad, AdEventType.AD_EVENT_COMPLETE, null);
                    if (videoListener != null) {
                        videoListener.onVideoAdComplete(AdBaseView.this);
                    }
                }

                @Override
                public void onSeek(AdItem ad, int seek) {

                }

                @Override
                public void onLoad(AdItem ad) {
                    if (videoListener != null) {
                        videoListener.onVideoLoad(AdBaseView.this);
                    }
                }

                @Override
                public void onDestroy(AdItem ad) {

                }

                @Override
                public void onVolumeChanged(AdItem adItem, float ratio) {
                }
            };
        }
        return videoCallback;
    }


    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public int getClickThroughType() {
        return adData.getClickType().getValue();
    }

    @Override
    public QyImage getIcon() {
        return icon;
    }

    @Override
    public QyImage getCoverImage() {
        return coverImage;
    }

    @Override
    public String getTitle() {
        // optString returns an empty string, not null, when title is absent.
        return creativeJson.optString("title");
    }

    @Override
    public String getName() {
        return adData.getAppName();
    }

    @Override
    public String getButtonText() {
        return adData.getButtonTitle();
    }

    @Override
    public long getDuration() {
        return this.adData.getDuration();
    }

    @Override
    public int getTemplateType() {
        return adData.getShowStyle();
    }

    @NonNull
    @Override
    public Map<String, String> getAdExtra() {
        return adData.getExtraParams();
    }

    @Nullable
    @Override
    public IQyAppComplianceInfo getAppComplianceInfo() {
        // A new compliance object is built on each call. The method returns null when the ad says
        // app info should not be shown.
        if (adData.shouldShowAppInfo()) {
            return new AppComplianceInfoImpl(adData.getAppInfo(), adData.getAppName());
        }
        return null;
    }

    @Override
    public void setAppVideoAdListener(@NonNull IQyVideoAdListener listener) {
        videoListener = listener;
    }

    @Override
    public void setActivityForDownloadApp(Activity activity) {
    }

    /**
     * Throws IllegalArgumentException when container or clickViews is null, even though both are
     * annotated non-null. This overload takes no download list, so no view gets the direct-action
     * area; passing null to bindClickListeners does nothing.
     */
    @Override
    public void registerViewForInteraction(@NonNull ViewGroup container,
                                           @NonNull List<View> clickViews,
                                           @Nullable List<View> creativeViews,
                                           @Nullable View closeView,
                                           IQyNativeAdInteractionListener listener) {
        if (container == null || clickViews == null) {
            throw new IllegalArgumentException("container和clickViews不能为空");
        }
        this.container = container;
        // Only the first call creates the player and adds it to the container. Later calls reuse
        // that view and make it visible again, while this.container takes the new value.
        if (videoView == null) {
            playerConfig = new PlayerConfig.Builder()
                    .setContainer(container)
                    .build();
            videoView = new AdVideoView(context, playerConfig);
            videoView.setListener(new VideoViewListener(this));
            container.addView(videoView);
        }
        videoView.setVisible(true);
        bindClickListeners(clickViews, ClickArea.GRAPHIC);
        bindClickListeners(creativeViews, ClickArea.BUTTON);
        bindClickListeners(null, ClickArea.DIRECT_ACTION_BTN);
        // closeView may be null. The list then holds one null entry, which bindClickListeners
        // skips.
        List<View> closeList = new ArrayList<>(1);
        closeList.add(closeView);
        bindClickListeners(closeList, ClickArea.NEGATIVE);
        interactionListener = listener;
    }

    /**
     * Same as the overload above, except that views in download are bound with the direct-action
     * click area.
     */
    @Override
    public void registerViewForInteraction(@NonNull ViewGroup container,
                                           @NonNull List<View> clickViews,
                                           @Nullable List<View> creativeViews,
                                           @Nullable List<View> download,
                                           @Nullable View closeView,
                                           IQyNativeAdInteractionListener listener) {
        if (container == null || clickViews == null) {
            throw new IllegalArgumentException("container和clickViews不能为空");
        }
        this.container = container;
        if (videoView == null) {
            playerConfig = new PlayerConfig.Builder()
                    .setContainer(container)
                    .build();
            videoView = new AdVideoView(context, playerConfig);
            videoView.setListener(new VideoViewListener(this));
            container.addView(videoView);
        }
        videoView.setVisible(true);
        bindClickListeners(clickViews, ClickArea.GRAPHIC);
        bindClickListeners(creativeViews, ClickArea.BUTTON);
        bindClickListeners(download, ClickArea.DIRECT_ACTION_BTN);
        List<View> closeList = new ArrayList<>(1);
        closeList.add(closeView);
        bindClickListeners(closeList, ClickArea.NEGATIVE);
        interactionListener = listener;
    }

    /**
     * Reports the close as a click on the negative area, then reports a stop if the ad has video,
     * and only then tells the listener. handleClick calls this before its impression check, so
     * closes are handled even before an impression.
     */
    protected void onCloseClicked(View view) {
        HashMap<TrackingParamKey, Object> params = new HashMap<>(1);
        params.put(TrackingParamKey.KEY_CLICK_AREA, ClickArea.NEGATIVE);
        EventReporter.getInstance().report(this.adData, AdEventType.AD_EVENT_CLICK, params);
        if (this.adData.hasVideoUrl()) {
            EventReporter.getInstance().report(this.adData, AdEventType.AD_EVENT_STOP, null);
        }
        if (interactionListener != null) {
            interactionListener.onAdClose(this);
        }
    }

    /**
     * Close clicks are always handled. Other areas are ignored until an impression has been
     * tracked. The click is reported before ClickHandler acts on it. When the handler returns
     * DEEPLINK_OPENED, a deeplink event is reported as well.
     */
    static void handleClick(@NonNull AdBaseView baseView, MotionEvent event,
                            ClickArea clickArea, View view) {
        if (clickArea.equals(ClickArea.NEGATIVE)) {
            baseView.onCloseClicked(view);
            return;
        }
        if (!baseView.adData.isImpressionTracked()) {
            return;
        }
        ClickEvent clickEvent = new ClickEvent.Builder().setArea(clickArea)
                .setView(view).setViewRect(AdDataUtils.getViewCoordinate(view))
                .setPosition(event.getRawX(), event.getRawY()).build();
        // Adds the current download task's id and status, so the tracking parameters show the
        // download state at click time.
        if (baseView.downloadTask != null) {
            clickEvent.setTaskId(baseView.downloadTask.getTaskId());
            clickEvent.setTaskStatus(baseView.downloadTask.getTaskStatus());
        }
        Map<TrackingParamKey, Object> trackingParams = AdDataUtils.getTrackingParams(clickEvent, baseView.container);
        EventReporter.getInstance().report(baseView.adData, AdEventType.AD_EVENT_CLICK, trackingParams);
        // Must run before ClickHandler.handle, which receives adData with this flag copied from
        // the slot.
        baseView.adData.setEnabledFlag(baseView.adSlot.isAutoDownloadInLandingPage());
        int throughType = ClickHandler.handle(baseView.context, baseView.adData, clickEvent);
        if (throughType == ClickHandler.DEEPLINK_OPENED) {
            EventReporter.getInstance().report(baseView.adData, AdEventType.AD_EVENT_DEEPLINK, null);
        }
        if (baseView.interactionListener != null) {
            baseView.interactionListener.onAdClicked(view, baseView);
        }
    }

    @Override
    public void destroy() {
        // Releases the player and removes it from the last registered container. Then it
        // unregisters the download callback, so no further DownloadStateTask is queued for this
        // view.
        if (videoView != null) {
            videoView.release();
            if (container != null) {
                container.removeView(videoView);
            }
        }
        if (downloadInfo != null) {
            com.mcto.sspsdk.e.m.DownloadManager.getInstance().removeCallback(downloadInfo, downloadCallback);
        }
    }


    private void initDownloadTask() {
        // Repeats the constructor's check, so the method does nothing for other click types.
        if (!ClickThroughType.DIRECT_DOWNLOAD.equals(adData.getClickType())) {
            return;
        }
        // The package name comes from the click-through URL and the apk name from the creative's
        // apkName. The task returned by addCallback is the state before any snapshot arrives.
        this.downloadInfo = new AdInfo.Builder()
                .setApkName(adData.getCreativeObject().optString("apkName"))
                .setPackageName(adData.getClickThroughUrl())
                .build();
        downloadTask = com.mcto.sspsdk.e.m.DownloadManager.getInstance().addCallback(this.downloadInfo, downloadCallback);
    }

    /**
     * Each snapshot replaces downloadTask, and a DownloadStateTask is queued on TaskExecutor to
     * pass the new state on. handleClick reads the same field when it builds click events.
     */
    private final com.mcto.sspsdk.e.m.DownloadManager.Callback downloadCallback = new com.mcto.sspsdk.e.m.DownloadManager.Callback() {

        @Override
        public void onTaskChanged(DownloadTask snapshot) {
            downloadTask = snapshot;
            TaskExecutor.getInstance().execute(new DownloadStateTask(AdBaseView.this, downloadTask));
        }
    };


    @Override
    public void render() {

    }

    @Override
    public void setDownloadListener(@NonNull IQyAppDownloadListener listener) {
        // Ignored for other click types. A DownloadStateTask is queued right away, so the new
        // listener gets the current state without waiting for a change.
        if (ClickThroughType.DIRECT_DOWNLOAD.equals(adData.getClickType())) {
            downloadListener = listener;
            TaskExecutor.getInstance().execute(new DownloadStateTask(this, downloadTask));
        }
    }
}
