/*
 * Represents one ad parsed from server JSON and keeps its per-ad runtime state. The constructor
 * binds the item to its slot, group and ad type, and parseJson must run next: it resolves the
 * material URL by ad type and template, decodes click, timing and billing values, and registers
 * the tracking providers. Getters then derive display and billing values from those fields, such
 * as impression timing, button title, unique keys and the cached tunnel JSON. During playback,
 * show count, progress and two bitmasks record what has already been reported, so each stat or
 * tracking event fires only once. The timestamp and the bitmask methods are synchronized, and
 * progress is atomic.
 */
package unnamed;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 广告 Item 项, 广告对象
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AdItem {

    /**
     * Read from "timePosition" by parseJson and overwritten by addCupidTracking from "w";
     * getGroupTag strips its commas.
     */
    private String timePosition;
    private String creativeType;
    private JSONObject appInfo;
    /**
     * Lazily built cache for getAdTunnelData; once non-empty it is returned unchanged, so later
     * changes to feInrc or trackers are not reflected.
     */
    private String adTunnelData;
    private JSONObject uiConfig;
    /**
     * Null until parseJson reaches the thirdHeader step, then a map that is never null but may be
     * empty.
     */
    private Map<String, String> thirdHeaders;
    private String clickThroughUrl;
    private String downloadPackageName;
    private String downloadDeepLink;
    /**
     * parseJson defaults it to 1; the value 2 selects the alternate showStyle (3 instead of 1 for
     * video, 2 instead of 0 for image).
     */
    private int creativeOrientation; /* 创意方向 */
    /**
     * 激励视频中【观看视频，完成奖励】按钮显示时间
     */
    private int rewardTiming;
    /**
     * parseJson defaults this to 10 and also resets any negative value to 10.
     */
    private int rewardCount;
    private int[] videoPlayerTimeoutConfig;
    /**
     * -1 when the JSON has no "lastClickPoint".
     */
    private int lastClickPoint;
    private String autoOpenUrl;
    private String dspName;
    /**
     * Keyed by TrackingEvent key and read through getTrackingValue; stays null if parseJson
     * returns early.
     */
    private Map<String, Object> transparentEventUrls;
    /**
     * Compared with 3014 in isSpecialIndustryLanding.
     */
    int priIndustryId;
    String albumId;
    String tvId;
    String playerLink;
    String impressionId;
    /**
     * Set from outside via setFeInrc and written as a string into the "extraJson" of the tunnel
     * data.
     */
    private int feInrc;
    int verifyByServer;
    /**
     * Defaults to 2000 when absent from the JSON.
     */
    int verifyAdvanceTime;
    private String adnCodeId;
    /**
     * Returned by getAdm, except when orderItemType is 7.
     */
    private String adm;
    private String adnTokenKey;
    // H265 素材地址
    private String h265Url;
    private String creativeId;
    private String orderItemId;

    // 组合广告
    private AdGroup adGroup = null;

    private DeliverType deliverType = DeliverType.DELIVER_UNSUPPORTED;
    private ClickThroughType clickType = ClickThroughType.UNKNOWN;
    private AdType adType = AdType.UNKNOW;
    private boolean enabled = true;
    /**
     * Set only by the parseJson branches that resolve a video URL; it switches getCoverUrl to the
     * creative's "background" and gates hasVideoUrl.
     */
    private boolean isVideo = false;

    private int slotIndex = 0;
    private int order = 0;
    private int orderItemType = 0;

    /**
     * parseJson assigns this directly, while setDuration only fills it when it is still 0 or
     * negative.
     */
    private int duration = 0; // 广告时长, 单位毫秒
    /**
     * When set, it takes precedence over the billing points in getImpressionTimeMs.
     */
    private int impressionTime = -1; // (毫秒) 计费曝光时间，-1为未设置
    private int skipTime = 0; // 单位毫秒
    // 计费点 ap, 单位毫秒
    private int billingApMs = 5000;
    // 计费点 cp, 单位毫秒, 曝光过后使用
    private int billingCpMs = 0;
    private int guideShowDuration = 0; /* 当type为DELIVER_SKIPPABLE_PRE_ROLL时有效，引导时长 */
    private long dspId = 0L;
    private int billingClickTimes = 0;
    // 播放进度
    private AtomicInteger progress = new AtomicInteger(0);
    /**
     * Not guarded by a lock; after the first increment getImpressionTimeMs switches from the ap
     * billing point to the cp billing point.
     */
    private int showCount = 0; /*曝光次数*/
    private int needShowAppInfo = 0;
    private int downloadShowDialog = 0;
    // 已打过的 StatType 事件
    private long eventMask = 0L;
    // 标记当前广告已打过触发的点
    private long trackingMask = 0L;
    // 上一次完成打点时的时间
    private long lastTime = 0L;
    private String templateType = "";
    private String lpSdkUrl = "";
    private String adPbCustomInfo = "";
    private String adExtras = "";
    // 监测
    private final Map<String, TrackingProvider> trackersMap = new HashMap<>();
    // 最终显示出来的内容(视频/图片/html地址)
    private String adUrlValue = "";
    /**
     * May be null; getCreativeObject substitutes an empty object, so the optString calls in
     * parseJson return "" instead of throwing.
     */
    private JSONObject creativeObject = null;

    /**
     * ConcurrentHashMap rejects null keys and values, which is why putExtra and putAllExtras
     * remove entries on a null value and skip null keys.
     */
    private final Map<ExtraKey, Object> extrasMap = new ConcurrentHashMap<>();

    private int downloadToolType = 0;
    private int firstDownloadType = 0;
    private String appName = "";
    private String appIcon = "";
    private String errorReason = "";
    private String exitDialogTitle = "";
    private String countDownTitle = "";
    private String rewardedCountDownTitle = "";
    //打点开关
    private boolean enabledFlag = !PlatformUtils.isReleaseMode();
    //弹窗模板样式
    int rewardPopStyle = 0;
    int rewardLoadTimes = 0;
    int rewardTimes = 1;
    //webview下载拦截配置
    int webViewInterceptor = 0;
    int showStyle = 0;
    int indexInSlot = 0;//存储该广告在rtb逻辑中的顺序
    /**
     * Normalised by parseJson to end with ";" when non-empty.
     */
    private String trackingExtInfoValue = "";
    private final Map<String, String> extraParamsMap = new HashMap<>();
    private String price = "";
    /**
     * Never expires until parseJson sets it to the parse time plus "validTime" seconds.
     */
    private long validUntilMs = Long.MAX_VALUE;
    /**
     * From "isMiniDrama"; 1 or 2 makes isMiniDrama true, and 1 selects albumId over tvId in the
     * tunnel data.
     */
    private int miniDramaType = 0;
    private int fling = 0;
    /**
     * Taken from the constructor and replaced only when the JSON contains "trackingTimeouts".
     */
    private int[] trackingTimeouts;

    /**
     * Must run before parseJson, because parseJson branches on the adType copied here; without an
     * AdContext, adType stays UNKNOW.
     */
    AdItem(int slotIndex, @NonNull AdGroup adGroup, boolean enabled, int[] trackingTimeouts) {
        this.slotIndex = slotIndex;
        this.adGroup = adGroup;
        this.enabled = enabled;
        this.trackingTimeouts = trackingTimeouts;
        AdContext adContext = adGroup.getAdContext();
        if (adContext != null) {
            adType = adContext.getAdType();
        }
    }

    @NonNull
    private JSONObject buildTrackingData(TrackingEvent trackingEvent) throws Exception {
        JSONObject data = new JSONObject();
        //处理第三方监测
        for (Iterator<Map.Entry<String, TrackingProvider>> trackers = trackersMap.entrySet().iterator();
                trackers.hasNext(); ) {
            Map.Entry<String, TrackingProvider> trackingProvider = trackers.next();
            TrackingProvider provider = trackingProvider.getValue();
            if (provider == null) {
                continue;
            }
            List<String> urls = provider.getTunnelUrls(trackingEvent, this);
            if (urls != null && !urls.isEmpty()) {
                data.putOpt(trackingProvider.getKey(), AdDataUtils.toJsonArray(urls));
            }
        }
        return data;
    }

    private String getNameOrCreativeId() {
        // Seed source for getRandomId, getRandomOffset and getRandomScale, so the same ad always
        // gets the same "random" values.
        return TextUtils.isEmpty(appName) ? creativeId : appName;
    }

    public List<AdItem> getSiblings() {
        return adGroup.items;
    }

    public int getSkipTime() {
        return skipTime;
    }

    @NonNull
    public String getExitDialogTitle() {
        return exitDialogTitle;
    }

    public String getAlbumId() {
        return albumId;
    }

    public Map<String, String> getExtraParams() {
        return extraParamsMap;
    }

    /**
     * 获取组合广告
     */
    public AdGroup getAdGroup() {
        return adGroup;
    }

    public int getGuideShowDuration() {
        return guideShowDuration;
    }

    public int getRandomOffset() {
        // Seeds a fresh Random with the same hash, so the multiplier is deterministic (5..18).
        // Example: if getRandomId gives 120010 and nextInt(14) gives 3, the result is 1200 * 8 =
        // 9600, because integer division by 100 drops the trailing 10.
        return getRandomId() / 100 * (new Random(getNameOrCreativeId().hashCode()).nextInt(14) + 5);
    }

    public int getShowStyle() {
        return showStyle;
    }

    public String getTemplateType() {
        return templateType;
    }

    @Nullable
    public JSONObject getAppInfo() {
        return appInfo;
    }

    public Map<String, String> getThirdHeaders() {
        return thirdHeaders;
    }

    public int getRandomId() {
        // The first nextInt(999) of a Random seeded by the name hash gives r in 0..998, and the
        // result is r*10000+10. Example: r=12 gives 120010; the range is 10..9980010.
        return new Random(getNameOrCreativeId().hashCode())
                .nextInt(999) * 10000 + 10;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public int getFeInrc() {
        return feInrc;
    }

    /**
     * 解析失败的原因
     */
    @NonNull
    public String getErrorReason() {
        return errorReason;
    }

    public int getLastClickPoint() {
        return lastClickPoint;
    }

    public String getTimePosition() {
        return timePosition;
    }

    /**
     * 上一次完成打点的时间
     */
    public synchronized long getTimestamp() {
        return lastTime;
    }

    @NonNull
    public String getAppIcon() {
        return appIcon;
    }

    @NonNull
    public String getLpSdkUrl() {
        return lpSdkUrl;
    }

    /**
     * 获取广告总时长
     */
    public int getTotalDuration() {
        // Example: a skippable pre-roll with duration 15000 and a guide of 3 seconds (stored as
        // 3000) returns 18000; every other deliver type returns duration alone.
        return (deliverType == DeliverType.DELIVER_SKIPPABLE_PRE_ROLL) ? duration + guideShowDuration :
                duration;
    }

    /**
     * 获取广告顺序
     */
    public int getOrder() {
        return order;
    }

    /**
     * 获取应用名称
     */
    @NonNull
    public String getAppName() {
        return appName;
    }

    /**
     * 返回当前被曝光的次数
     */
    public int incrementShowCount() {
        // Pre-increment, so the first call returns 1.
        return ++showCount;
    }

    /**
     * 追踪扩展信息
     */
    String getTrackingExtInfo() {
        return trackingExtInfoValue;
    }

    /**
     * 拼接可以直接追加到 url 后的后缀
     *
     * @param stat 打点事件
     */
    @NonNull
    public String getStatString(StatType stat) {
        // Example: a click with a stored ClickArea outside release mode yields
        // "cla:<area>;devm:1;"; a play-duration stat yields "pg:<progress>;" with the current
        // AtomicInteger value. Any other stat yields only the debug part, or "".
        StringBuilder urlAppend = new StringBuilder();
        // 点击位置
        if (StatType.ST_CLICK.equals(stat)) {
            ClickArea clickArea = getClickArea();
            if (clickArea != null) {
                urlAppend.append("cla:").append(clickArea.getValue()).append(";");
            }
        }
        // 播放时长
        else if (StatType.ST_VIDEO_PLAY_DURATION.equals(stat)) {
            urlAppend.append("pg:").append(progress).append(";");
        }
        // debug 模式
        if (!PlatformUtils.isReleaseMode()) {
            urlAppend.append("devm:1;");
        }
        return urlAppend.toString();
    }

    public float getRandomScale() {
        // nextInt(5) gives 0..4, so the scale is one of 4.5, 4.6, 4.7, 4.8 or 4.9, fixed for a
        // given name.
        int value = new Random(getNameOrCreativeId().hashCode()).nextInt(5);
        return value / 10.0F + 4.5F;
    }

    @NonNull
    public String getExtraString(ExtraKey extraKey) {
        Object value = extrasMap.get(extraKey);
        // Missing keys give "", and any other value is rendered with String.valueOf.
        return value != null ? String.valueOf(value) : "";
    }

    public int[] getTrackingTimeouts() {
        return trackingTimeouts;
    }

    /**
     * 获取监测
     *
     * @param name key
     * @param event 事件
     *
     * @return 用来监测的地址
     */
    public List<String> getTrackingUrls(String name, TrackingEvent event) {
        // Returns null when no provider is registered under the name; otherwise whatever the
        // provider returns.
        List<String> urls = null;
        TrackingProvider tr = trackersMap.get(name);
        if (tr != null) {
            urls = tr.getTrackingUrls(event, this);
        }
        return urls;
    }

    /**
     * 获取自动跳转地址
     */
    public String getAutoOpenUrl() {
        return autoOpenUrl;
    }

    /**
     * @return 计费的曝光时机，单位为毫秒
     */
    public int getImpressionTimeMs() {
        // Precedence: ROLL ads always use impressionTime, even -1; other ads use an explicit
        // impressionTime of 0 or more; otherwise ap before the first show and cp after it.
        // Example: billingPoint {ap:3, cp:1} gives 3000 until incrementShowCount, then 1000.
        int ms = 5000;
        if (AdType.ROLL.equals(adType) || impressionTime >= 0) {
            ms = impressionTime;
        } else if (showCount > 0) {
            ms = billingCpMs;
        } else {
            ms = billingApMs;
        }
        return ms;
    }

    /**
     * 设置 duration, 如果之前的值大于 0, 则不进行修改
     * @param duration 广告时长
     */
    public void setDuration(int duration) {
        // Acts only as a fill-in for items whose parsed duration was 0 or negative; a positive
        // parsed duration is kept.
        if (this.duration <= 0) {
            this.duration = duration;
        }
    }

    public int getRewardLoadTimes() {
        return rewardLoadTimes;
    }

    /**
     * 设置上一次完成打点的时间
     */
    public synchronized void setTimestamp(long ts) {
        // Synchronized to pair with getTimestamp, so readers on other threads see the latest
        // value.
        this.lastTime = ts;
    }

    public String getTvId() {
        return tvId;
    }

    public void putExtra(ExtraKey extraKey, Object value) {
        // Null means removal, because the backing ConcurrentHashMap cannot store null.
        if (value == null) {
            extrasMap.remove(extraKey);
        } else {
            extrasMap.put(extraKey, value);
        }
    }

    public int getRewardTimes() {
        return rewardTimes;
    }

    /**
     * put all extra data here
     * @param extras the first is key, second is value.
     */
    public void putAllExtras(@NonNull Map<ExtraKey, Object> extras) {
        // Same null rules as putExtra, applied entry by entry; null keys are skipped without
        // throwing.
        for (Map.Entry<ExtraKey, Object> next : extras.entrySet()) {
            final ExtraKey extraKey = next.getKey();
            final Object value = next.getValue();
            if (extraKey == null) {
                continue; // illegal key
            }
            if (value != null) {
                // put or replace
                extrasMap.put(extraKey, value);
            } else {
                // remove
                extrasMap.remove(extraKey);
            }
        }
    }

    @Nullable
    public JSONObject getUiConfig() {
        return uiConfig;
    }

    /**
     * 解析基础广告
     */
    void parseJson(@NonNull JSONObject json) {
        // Steps depend on their order: the URL must resolve first (or the item must be general
        // delivery), or the method returns with errorReason "no_url" and leaves clickType UNKNOWN,
        // trackers empty and validUntilMs unbounded; duration must be set before the percentage
        // impressionTime is computed.
        order = json.optInt("order");
        timePosition = json.optString("timePosition");
        orderItemType = json.optInt("orderItemType");
        // Only 2 and 6 are recognised; every other value, including a missing key, maps to
        // DELIVER_UNSUPPORTED.
        int type = json.optInt("deliverType", 0);
        switch (type) {
            case 2:
                deliverType = DeliverType.DELIVER_TRUEVIEW;
                break;
            case 6:
                deliverType = DeliverType.DELIVER_SKIPPABLE_PRE_ROLL;
                break;
            default:
                deliverType = DeliverType.DELIVER_UNSUPPORTED;
                break;
        }
        creativeId = json.optString("creativeId", "");
        templateType = json.optString("templateType");
        creativeType = json.optString("creativeType");
        orderItemId = json.optString("orderItemId", "");
        creativeObject = json.optJSONObject("creativeObject");
        // The JSON gives seconds; stored as milliseconds, so 3 becomes 3000.
        guideShowDuration = json.optInt("guideShowDuration", 0) * 1000;
        creativeOrientation = json.optInt("creativeOrientation", 1);
        adnTokenKey = json.optString("adnTokenKey");
        price = json.optString("price","");

        // ===================================== 解析 adUrl ===================================== //
        boolean success = false;
        if (creativeObject != null) {
            String url = "";
            // The videoSource flag is handed to every resolveVideoUrl call below.
            boolean isAdvert = (creativeObject.optInt("videoSource") == 1);
            // ROLL and REWARD ads resolve a URL only with the "roll" template; since this is an
            // else-if chain, their other templates fall to no URL.
            if (AdType.ROLL.equals(adType) || AdType.REWARD.equals(adType)) {
                if ("roll".equals(templateType)) {
                    url = AdDataUtils.resolveVideoUrl(creativeObject.optString("m400Url"),
                            isAdvert);
                    h265Url = AdDataUtils.resolveVideoUrl(creativeObject.optString("gH265"),
                            isAdvert);
                    isVideo = true;
                    showStyle = (creativeOrientation == 2) ? 3 : 1;
                }
            }
            // 开屏广告创意
            else if (AdType.SPLASH.equals(adType)) {
                if (TextUtils.equals("video", getRenderType())) {
                    url = AdDataUtils.resolveVideoUrl(creativeObject.optString("dynamicUrl"),
                            isAdvert);
                    showStyle = 3;
                    isVideo = true;
                } else if (TextUtils.equals(
                        "image", getRenderType())) {
                    url = creativeObject.optString("portraitUrl");
                    showStyle = 2;
                }
            } else if ("mobile_flow_new".equals(templateType)) {
                url = creativeObject.optString("url");
                showStyle = (creativeOrientation == 2) ? 2 : 0;
            } else if ("roll".equals(templateType)) {
                url = AdDataUtils.resolveVideoUrl(creativeObject.optString("m400Url"), isAdvert);
                h265Url = AdDataUtils.resolveVideoUrl(creativeObject.optString("gH265"), isAdvert);
                isVideo = true;
                showStyle = (creativeOrientation == 2) ? 3 : 1;
            } else if ("mobile_focus".equals(templateType)) {
                url = creativeObject.optString("gPhoneUrl");
            } else if ("common_pause".equals(templateType)) {
                if (TextUtils.equals(
                        "image", getRenderType())) {
                    url = creativeObject.optString("url");
                    showStyle = (creativeOrientation == 2) ? 2 : 0;
                } else if (TextUtils.equals(
                        "video", getRenderType())) {
                    url = AdDataUtils.resolveVideoUrl(creativeObject.optString("url"), isAdvert);
                    isVideo = true;
                    showStyle = (creativeOrientation == 2) ? 3 : 1;
                } else if (TextUtils.equals("html", getRenderType())) {
                    url = creativeObject.optString("url");
                }
            } else if ("banner_pic".equals(templateType)) {
                url = creativeObject.optString("url");
                showStyle = 5;
            }
            // An empty result keeps adUrlValue at "" and success false.
            if (!TextUtils.isEmpty(url)) {
                adUrlValue = url;
                success = true;
            }
        }

        // General-delivery items may continue without a material URL; all others stop here.
        if (!success && !isGeneralDelivery()) {
            errorReason = "no_url";
            return;
        }

        adPbCustomInfo = json.optString("adPbCustomInfo");
        lpSdkUrl = json.optString("lpSdkUrl", "");
        downloadToolType = json.optInt("downloadToolType", 0);
        firstDownloadType = json.optInt("firstDownloadType", 0);
        downloadPackageName = json.optString("downloadPackageName");
        downloadDeepLink = json.optString("downloadDeepLink");
        billingClickTimes = json.optInt("billingClickTimes");
        autoOpenUrl = json.optString("autoOpenUrl");
        dspName = json.optString("dspName");
        dspId = json.optLong("dspId");
        adm = json.optString("adm");
        adnCodeId = json.optString("adnCodeId");
        miniDramaType = json.optInt("isMiniDrama", 0);
        // Example: "validTime" 300 gives now + 300000 ms; when absent, the default of 600 gives a
        // 10-minute lifetime.
        validUntilMs = System.currentTimeMillis()
                + (json.optLong("validTime", 600) * 1000);
        transparentEventUrls = AdDataUtils.toMap(json.optJSONObject("transparentEventUrls"));
        uiConfig = json.optJSONObject("uiConfig");
        needShowAppInfo = json.optInt("needShowAppInfo", 0);
        downloadShowDialog = json.optInt("downloadShowDialog", 0);
        // Defaults to 3 for INNERNATIVEREWARD ads and 30 for all others when the key is absent.
        rewardTiming = json.optInt("rewardTiming", adType == AdType.INNERNATIVEREWARD ? 3 : 30);
        rewardCount = json.optInt("rewardCount", 10);
        if (rewardCount < 0) {
            rewardCount = 10;
        }
        // getCreativeObject is used rather than the field, so a null creative yields "" titles.
        exitDialogTitle = getCreativeObject().optString("exitDialogTitle", "");
        countDownTitle = getCreativeObject().optString("countDownTitle", "");
        rewardedCountDownTitle = getCreativeObject().optString("rewardedCountDownTitle", "");
        lastClickPoint = json.optInt("lastClickPoint", -1);
        priIndustryId = json.optInt("priIndustryId");
        albumId = json.optString("albumId");
        tvId = json.optString("tvId");
        playerLink = json.optString("playerLink");
        videoPlayerTimeoutConfig = AdDataUtils.toIntArray(json.optJSONArray("videoPlayerTimeOutConfig"));
        // Only an explicit key overrides the timeouts passed to the constructor.
        if (json.has("trackingTimeouts")) {
            trackingTimeouts = AdDataUtils.toIntArray(json.optJSONArray("trackingTimeouts"));
        }
        webViewInterceptor = json.optInt("mWebViewDownloadInterceptor", 0);
        impressionId = json.optString("impressionId", "");
        verifyByServer = json.optInt("verifyByServer", 0);
        verifyAdvanceTime = json.optInt("verifyAdvanceTime", 2000);
        trackingExtInfoValue = json.optString("trackingExtInfo", "");
        fling = json.optInt("fling", 0);
        // Example: "a:1" becomes "a:1;", so the value can be appended directly to other "k:v;"
        // segments.
        if (!TextUtils.isEmpty(trackingExtInfoValue) && !trackingExtInfoValue.endsWith(";")) {
            trackingExtInfoValue = trackingExtInfoValue + ";";
        }

        // Copies every key of "thirdHeader" as a string pair; a missing object leaves an empty
        // map.
        JSONObject thirdHeader = json.optJSONObject("thirdHeader");
        HashMap<String, String> thirdHeaderMap = new HashMap<>();
        if (thirdHeader != null) {
            Iterator<String> iterator = thirdHeader.keys();
            while (iterator.hasNext()) {
                String key = String.valueOf(iterator.next());
                String value = thirdHeader.optString(key);
                if (value != null) {
                    thirdHeaderMap.put(key, value);
                }
            }
        }
        thirdHeaders = thirdHeaderMap;
        // Falls back to "account" for the name and to "portrait" for the icon when the primary
        // field is empty.
        appName = getCreativeObject().optString("appName");
        if (StringUtils.isEmpty(appName)) {
            appName = getCreativeObject().optString("account");
        }

        appIcon = getCreativeObject().optString("appIcon");
        if (StringUtils.isEmpty(appIcon)) {
            appIcon = getCreativeObject().optString("portrait");
        }
        // adConfigInfo is a JSON string; if it fails to parse, rewardPopStyle, rewardLoadTimes and
        // rewardTimes keep their defaults 0, 0 and 1.
        String adConfigInfo = json.optString("adConfigInfo", "");
        if (!TextUtils.isEmpty(adConfigInfo)){
            try {
                JSONObject jsonObject = new JSONObject(adConfigInfo);
                rewardPopStyle = jsonObject.optInt("rewardPopStyle", 0);
                rewardLoadTimes = jsonObject.optInt("rewardLoadTimes", 0);
                rewardTimes = jsonObject.optInt("rewardTimes", 1);
            } catch (JSONException e) {
            }
        }
        JSONObject adExtra = json.optJSONObject("adExtras");
        if (adExtra != null) {
            appInfo = adExtra.optJSONObject("appInfo");
            // An empty appInfo object is stored as null, so shouldShowAppInfo returns false for
            // it.
            if (appInfo != null && appInfo.length() == 0) {
                appInfo = null;
            }
            adExtras = adExtra.toString();
        }

        // ===================================== 点击类型 ===================================== //
        clickThroughUrl = json.optString("clickThroughUrl");
        // "0" and "1" map to DEFAULT, "11" to DIRECT_DOWNLOAD, "14" to DEEPLINK, "67" to
        // REGISTRATION, and anything else to UNKNOWN.
        String clickThroughTypeStr = json.optString("clickThroughType", "0");
        // 普通落地页
        if ("0".equals(clickThroughTypeStr) || "1".equals(clickThroughTypeStr)) {
            clickType = ClickThroughType.DEFAULT;
        }
        // 下载
        else if ("11".equals(clickThroughTypeStr)) {
            clickType = ClickThroughType.DIRECT_DOWNLOAD;
        }
        // deeplink 唤端
        else if ("14".equals(clickThroughTypeStr)) {
            clickType = ClickThroughType.DEEPLINK;
        }
        // 注册
        else if ("67".equals(clickThroughTypeStr)) {
            clickType = ClickThroughType.REGISTRATION;
        } else {
            clickType = ClickThroughType.UNKNOWN;
        }

        // A DEFAULT click needs a landing URL, unless the item is general delivery or renders as
        // html; otherwise clicks are downgraded to UNKNOWN.
        if (ClickThroughType.DEFAULT == clickType
                && !isGeneralDelivery()
                && clickThroughUrl.isEmpty()
                && !TextUtils.equals("html", getRenderType())) {
            clickType = ClickThroughType.UNKNOWN;
        }
        // ===================================== 点击类型 ===================================== //

        duration = json.optInt("duration", 0) * 1000;
        if (creativeObject != null) {
            int dur = creativeObject.optInt("duration", -1);
            if (dur > 0) {
                duration = dur * 1000;
            }
        }

        // REWARD ads keep the raw value, so a missing key gives -1000 and negatives pass through;
        // other ads default to 5 seconds and replace negatives with 5, e.g. -2 gives 5000.
        if (AdType.REWARD.equals(adType)) {
            skipTime = json.optInt("skipTime", -1) * 1000;
        } else {
            int skip = json.optInt("skipTime", 5);
            if (skip < 0) {
                skip = 5;
            }

            skipTime = skip * 1000;
        }

        // A plain number is seconds ("3" gives 3000); a value with "%" is a share of duration
        // ("50%" with duration 15000 gives 7500). Unparsable or negative input leaves -1, and
        // billingPoint is read only when the string is empty.
        String impTime = json.optString("impressionTime");
        if (!StringUtils.isEmpty(impTime)) {
            try {
                if (!impTime.contains("%")) {
                    int impressionTimeValue = Integer.parseInt(impTime);
                    if (impressionTimeValue >= 0) {
                        impressionTime = impressionTimeValue * 1000;
                    }
                } else {
                    // 计算成比例的值
                    impTime = impTime.replace("%", "");
                    int impValue = Integer.parseInt(impTime);
                    if (impValue >= 0) {
                        impressionTime = (duration * impValue) / 100;
                    }
                }
            } catch (Exception e) {

            }
        } else {
            JSONObject billingPoint = json.optJSONObject("billingPoint");
            if (billingPoint != null) {
                billingApMs = billingPoint.optInt("ap", 5) * 1000;
                billingCpMs = billingPoint.optInt("cp", 0) * 1000;
            }
        }

        // 解析打点
        trackersMap.put("thirdParty", new ThirdPartyTracking(json));
        JSONObject trackingConfig = json.optJSONObject("iqiyiTracking");
        if (trackingConfig != null) {
            UrlTracking cupidProvider =
                    TrackingFactory.create("cupidTracking", trackingConfig);
            if (cupidProvider != null) {
                trackersMap.put("cupidTracking", cupidProvider);
            }
            UrlTracking adxProvider =
                    TrackingFactory.create("adxTracking", trackingConfig);
            if (adxProvider != null) {
                trackersMap.put("adxTracking", adxProvider);
            }
            UrlTracking qilinProvider =
                    TrackingFactory.create("qilinTracking", trackingConfig);
            if (qilinProvider != null) {
                trackersMap.put("qilinTracking", qilinProvider);
            }
        }

        // Exposed through getExtraParams; coverUrl and startUrl are added only when present.
        extraParamsMap.put("orderItemType","" + orderItemType);
        extraParamsMap.put("impressionId", impressionId);
        // Non-null creative access is implied here, because isVideo is set only inside the
        // creativeObject branch.
        String coverUrl = getCoverUrl();
        if (!TextUtils.isEmpty(coverUrl)) {
            extraParamsMap.put("coverUrl", coverUrl);
        }
        Object startUrl = getTrackingValue(TrackingEvent.TRACKING_START);
        if (startUrl != null) {
            extraParamsMap.put("startUrl", String.valueOf(startUrl));
        }

        extraParamsMap.put("price", price);

        // REWARD ads record the slot, server-verify flag, reward count, ad info, raw transparent
        // URLs and material URL with the feedback recorder.
        if(adType == AdType.REWARD){
            com.mcto.sspsdk.feedback.FeedbackRecorder.getInstance()
                    .record(slotIndex, "verify:", verifyByServer, "count:", rewardTimes, getAdInfo(),
                            json.optJSONObject("transparentEventUrls"), adUrlValue);
        }
    }

    /**
     * 优先返回 H265 素材地址, 没有则返回素材链接
     */
    @NonNull
    public String getVideoUrl() {
        // H265 material wins whenever it resolved to a non-empty string.
        return !TextUtils.isEmpty(h265Url) ? h265Url : adUrlValue;
    }

    /**
     * 增加 Cupid 监测
     *
     * @param cupidObj Cupid 数据对象
     * @param transparentEventUrls 透传的监测
     */
    void addCupidTracking(@NonNull JSONObject cupidObj, Map<String, Object> transparentEventUrls) {
        // Replaces any "cupidTracking" provider registered by parseJson with one that fires only
        // on impression; transparentEventUrls must not be null, and its entries override
        // same-named keys from cupidObj.
        timePosition = cupidObj.optString("w");

        // 追加 Cupid trackings
        UrlTracking cupid = new UrlTracking();
        cupid.events.add(TrackingEvent.TRACKING_IMPRESSION.getName());
        cupid.urls = AdDataUtils.toMap(cupidObj);
        cupid.urls.putAll(transparentEventUrls);
        trackersMap.put("cupidTracking", cupid);
    }

    public int getVerifyAdvanceTime() {
        return verifyAdvanceTime;
    }

    public void setEnabledFlag(boolean enabledFlag) {
        this.enabledFlag = enabledFlag;
    }

    public int getBillingClickTimes() {
        return billingClickTimes;
    }

    public String getOrderItemId() {
        return orderItemId;
    }

    public int getVerifyByServer() {
        return verifyByServer;
    }

    public Object getTrackingValue(TrackingEvent trackingEvent) {
        // Returns null before parseJson fills the map or when the event's key is absent.
        return  transparentEventUrls != null ? transparentEventUrls.get(trackingEvent.getKey()) : null;
    }

    /**
     * @return 按钮显示标题, deeplink 类型时优先使用 dlButtonTitle, 为空时显示 "去" + 应用名称,
     * 仍没有标题的情况下, 显示立即下载或了解详情
     */
    @NonNull
    public String getButtonTitle() {
        // Example: a DEEPLINK ad with an apkName, no dlButtonTitle and appName "Foo" shows "去Foo";
        // with no appName it keeps buttonTitle; if everything is empty, the fallback below
        // applies.
        String buttonTitle = null;
        if (creativeObject != null) {
            String title = creativeObject.optString("buttonTitle");
            buttonTitle = title;
            if (ClickThroughType.DEEPLINK.equals(clickType)
                    && StringUtils.isNotEmpty(creativeObject.optString("apkName"))) {
                buttonTitle = creativeObject.optString("dlButtonTitle");
                if (TextUtils.isEmpty(buttonTitle)) {
                    buttonTitle = !TextUtils.isEmpty(appName)
                            ? "去" + appName : title;
                }
            }
        }
        // The fallback depends only on the click type: "立即下载" for direct download, otherwise
        // "了解详情".
        if (StringUtils.isEmpty(buttonTitle)) {
            buttonTitle = ClickThroughType.DIRECT_DOWNLOAD.equals(clickType)
                    ? "立即下载" : "了解详情";
        }
        return buttonTitle;
    }

    /**
     * 返回点击类型
     */
    public ClickThroughType getClickType() {
        return clickType;
    }

    /**
     * 重置
     */
    public synchronized void resetEventMask() {
        // Clears only the stat marks; impression and other tracking marks in trackingMask stay
        // set.
        this.eventMask = 0;
    }

    public int[] getVideoPlayerTimeoutConfig() {
        return videoPlayerTimeoutConfig;
    }

    /**
     * 判断曝光打点是否执行过
     * @return true, 表示已经打过, false, 没打过
     */
    public synchronized boolean isImpressionTracked() {
        return (trackingMask & TrackingEvent.TRACKING_IMPRESSION.getMask()) != 0;
    }

    /**
     * 修改下标, 存储该广告在rtb逻辑中的顺序
     */
    public void setIndexInSlot(int index) {
        indexInSlot = index;
    }

    @Nullable
    public ClickArea getClickArea() {
        // Values of any other type under KEY_CLICK_AREA are treated as absent.
        final Object value = extrasMap.get(ExtraKey.KEY_CLICK_AREA);
        if (value == null) {
            return null;
        }
        return (value instanceof ClickArea) ? (ClickArea) value : null;
    }

    /**
     * 点击链接
     */
    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    /**
     * 当前事件只打一次点，此方法返回第一次，再次调用返回false
     */
    public synchronized boolean markStatOnce(StatType stat) {
        // Example: index 3 tests bit 8; the first call sees it clear, sets it and returns true,
        // and later calls return false until resetEventMask.
        boolean first = ((1L << stat.index) & eventMask) == 0;
        eventMask |= (1L << stat.index);
        return first;
    }

    public int getWebViewInterceptor() {
        return webViewInterceptor;
    }

    /**
     * orderItemType 为 4、5、7、8 时返回 true
     */
    public boolean isGeneralDelivery() {
        // Items of these types skip the "no_url" abort and the DEFAULT-to-UNKNOWN click downgrade
        // in parseJson.
        return orderItemType  == 4 || orderItemType == 8 || orderItemType == 7 || orderItemType == 5;
    }

    public int getOrderItemType() {
        return orderItemType;
    }

    /**
     * 返回曝光次数
     */
    public int getShowCount() {
        return showCount;
    }

    public @NonNull
    String getAdExtras() {
        return adExtras;
    }

    /**
     * 打点是否打开
     */
    public boolean isEnabledFlag() {
        return enabledFlag;
    }

    public void setFeInrc(int feInrc) {
        this.feInrc = feInrc;
    }

    @NonNull
    public String getCountDownTitle() {
        return countDownTitle;
    }

    /**
     * 标记监测事件, 第一次标记时返回 true
     */
    public synchronized boolean markTrackingOnce(TrackingEvent trackingEvent) {
        boolean first = (trackingMask & trackingEvent.getMask()) == 0;
        trackingMask = trackingMask | trackingEvent.getMask();
        return first;
    }

    /**
     * 是否为微短剧
     */
    public boolean isMiniDrama(){
        return miniDramaType == 1 || miniDramaType == 2;
    }

    public String getPlayerLink() {
        return playerLink;
    }

    /**
     * 获取封面
     *
     * @return 视频创意返回 background, 否则返回素材链接
     */
    @NonNull
    public String getCoverUrl() {
        // Video items use the creative's "background" image, while image and html items reuse the
        // material URL itself.
        return isVideo ? creativeObject.optString("background") :  adUrlValue;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    /**
     * 返回 true, 当前广告为前贴片广告
     */
    public boolean isPreRoll() {
        // True for the "roll" template regardless of deliver type, or for a skippable pre-roll
        // deliver type.
        return "roll".equals(templateType) || DeliverType.DELIVER_SKIPPABLE_PRE_ROLL.equals(deliverType);
    }

    public void setProgress(int value) {
        progress.set(value);
    }

    /**
     * @return 当前创意 ID
     */
    public String getCreativeId() {
        return creativeId;
    }

    public int getProgress() {
        return progress.get();
    }

    /**
     * @return 点击类型为普通落地页且行业标识为 3014 时返回 true
     */
    public boolean isSpecialIndustryLanding() {
        return ClickThroughType.DEFAULT.equals(clickType) && priIndustryId == 3014;
    }

    /**
     * @return 广告的唯一标识 slotKey + "||" + dspId + "||" + orderItemId + "||" + creativeId + "||" + templateType(或 creativeType)
     */
    @NonNull
    public String getUniqueKey() {
        // Example: slotKey "s", dspId 7, orderItemId "o1", creativeId "c9", templateType "roll"
        // gives "s||7||o1||c9||roll"; an empty templateType falls back to creativeType.
        String tag = adGroup.getSlotKey() + "||" + dspId + "||" + orderItemId + "||" + creativeId + "||";
        String ext = !StringUtils.isEmpty(templateType) ? templateType : creativeType;
        return tag + ext;
    }

    /**
     * 创意对象
     */
    @NonNull
    public JSONObject getCreativeObject() {
        // A missing creative yields a new empty object on each call, so writes to it are not kept.
        return creativeObject != null ? creativeObject : new JSONObject();
    }

    public Map<ExtraKey, Object> getExtras() {
        return extrasMap;
    }

    /**
     * 返回是否为视频创意, 用于过滤广告可用性
     *
     * @return 如果是视频创意, 并且素材 URL 不为空, 返回 true, 否则返回 false
     */
    public boolean hasVideoUrl() {
        // False for non-video items even when a URL exists, and for video items whose URL failed
        // to resolve.
        return isVideo && !TextUtils.isEmpty(adUrlValue);
    }

    public String getAdInfo(){
        // Appends adPbCustomInfo as-is after "sspazId:<zone>;sspadt:<type>;".
        return "sspazId:" + adGroup.getAdZoneId() + ";sspadt:" + adType.getValue() +
                ";" + adPbCustomInfo;
    }

    /**
     * @return 获取创意方向
     */
    public int getCreativeOrientation() {
        return creativeOrientation;
    }

    public int getDownloadType() {
        // firstDownloadType 6 with a package name returns 6; otherwise downloadToolType values of
        // 1 or lower are shifted up by one (0 to 1, 1 to 2) and larger ones pass through.
        int toolType = 0;
        if (firstDownloadType == 6 && StringUtils.isNotEmpty(downloadPackageName)) {
            return firstDownloadType;
        }
        if (downloadToolType <= 1) {
            toolType = downloadToolType+1;
        }else {
            toolType = downloadToolType;
        }
        return toolType;
    }

    /**
     * 广告素材是否已过期
     *
     * @return true, 未过期，false，已过期
     */
    public boolean isValid() {
        // Items never parsed keep Long.MAX_VALUE and stay valid.
        return validUntilMs >= System.currentTimeMillis();
    }

    @Nullable
    public AdContext getAdContext() {
        return adGroup != null ? adGroup.adContext : null;
    }

    /**
     * 获取素材链接
     */
    @NonNull
    public String getAdUrl() {
        return adUrlValue;
    }

    public String getRenderType() {
        // Empty string when the creative or its renderType is missing.
        return getCreativeObject().optString("renderType");
    }

    /**
     * 是否需要显示广告主信息
     */
    public boolean shouldShowAppInfo() {
        return needShowAppInfo == 1 && appInfo != null;
    }

    /**
     * 生成广告组合唯一标签
     * @return slotKey:timePosition:组内各广告的 timePosition, 以 | 分隔
     * */
    @NonNull
    public String getGroupTag() {
        // Example: slotKey "s", timePosition "1,2" and siblings with "1,2" and "30" give
        // "s:12:12|30".
        final String firstString = adGroup.getSlotKey() + ":"
                + timePosition.replaceAll(",", "") + ":";
        List<String> midPosition = new ArrayList<>();
        final List<AdItem> siblings = adGroup.items;
        if (siblings != null && !siblings.isEmpty()) {
            for (AdItem item: siblings) {
                midPosition.add(item.timePosition.replaceAll(",", ""));
            }
        }
        String midString = AdDataUtils.join(midPosition, "|");
        return firstString + midString;
    }

    /**
     * 获取投放类型
     */
    public DeliverType getDeliverType() {
        return deliverType;
    }

    public int getRewardPopStyle() {
        return rewardPopStyle;
    }

    /**
     * 是否下载二次弹框
     */
    public boolean isDownloadShowDialog() {
        return downloadShowDialog == 1;
    }

    /**
     * 获取广告透传数据
     *
     * @return adTunnelData
     */
    @NonNull
    public String getAdTunnelData() {
        // A non-empty cached value is returned without rebuilding.
        if (!StringUtils.isEmpty(adTunnelData)) {
            return adTunnelData;
        }
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object();
            if (!TextUtils.isEmpty(trackingExtInfoValue)) {
                jsonStringer.key("trackingExtInfo").value(trackingExtInfoValue);
            }
            // Mini-drama items carry impression, album and conversion tracking data; all other
            // items carry download settings plus download, downloaded and installed tracking data.
            if (isMiniDrama()) {
                jsonStringer.key("impression_id").value(impressionId);
                // Type 1 sends albumId; type 2 sends tvId under the same "album_id" key.
                jsonStringer.key("album_id").value(miniDramaType ==1 ? albumId :
                        tvId);
                TrackingEvent trackingEvent = TrackingEvent.TRACKING_CONVERSION;
                jsonStringer.key(trackingEvent.getKey()).value(buildTrackingData(trackingEvent));
            } else {
                jsonStringer.key("downloadToolType").value(downloadToolType);
                jsonStringer.key("firstDownloadType").value(firstDownloadType);
                jsonStringer.key("downloadPackageName").value(downloadPackageName);
                jsonStringer.key("downloadDeepLink").value(downloadDeepLink);
                JSONObject extraJson = new JSONObject();
                try {
                    // fe_inrc is sent as a string, e.g. 3 becomes "3".
                    extraJson.put("fe_inrc", String.valueOf(feInrc));
                } catch (JSONException e) {
                    Logger.error("iad_ad", "constructExtraJson(): ", e);
                }
                jsonStringer.key("extraJson").value(extraJson);
                TrackingEvent trackingEvent = TrackingEvent.TRACKING_DOWNLOAD;
                jsonStringer.key(trackingEvent.getKey()).value(buildTrackingData(trackingEvent));
                trackingEvent = TrackingEvent.TRACKING_DOWNLOADED;
                jsonStringer.key(trackingEvent.getKey()).value(buildTrackingData(trackingEvent));
                trackingEvent = TrackingEvent.TRACKING_INSTALLED;
                jsonStringer.key(trackingEvent.getKey()).value(buildTrackingData(trackingEvent));
            }
            jsonStringer.endObject();
            adTunnelData = jsonStringer.toString();
            return adTunnelData;
        } catch (Exception e) {
            Logger.error("iad_ad", "getAdTunnelData(): ", e);
            return "";
        }
    }

    public int getDownloadToolType() {
        return downloadToolType;
    }

    public int getRewardTiming() {
        return rewardTiming;
    }

    public AdType getAdType(){
        return adType;
    }

    public Long getDspId() {
        return dspId;
    }

    public String getRewardedCountDownTitle(){
        return rewardedCountDownTitle;
    }

    public boolean isFling() {
        return fling == 1;
    }

    /**
     * 获取广告代码ID
     */
    public String getAdnCodeId() {
        return adnCodeId;
    }

    /**
     * 获取 DSP 名称
     */
    public String getDspName() {
        return dspName;
    }

    public int getReservedValue(){
        // Always 0.
        return 0;
    }

    /**
     * 获取广告时长
     */
    public int getDuration() {
        return duration;
    }

    /**
     * 获取 adm 数据, orderItemType 为 7 时通过 adnTokenKey 获取
     */
    public String getAdm() {
        // orderItemType 7 looks up the token under adnTokenKey through the AdContext, and gives ""
        // when there is no context; all other types return the parsed adm.
        String sendData = "";
        if (orderItemType == 7) {
            AdContext adContext = getAdContext();
            if (adContext != null) {
                sendData = adContext.getAdnToken(adnTokenKey);
            }
        } else {
            sendData = adm;
        }
        return sendData;
    }
}
