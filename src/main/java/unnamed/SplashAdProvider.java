/*
 * Loads splash ads and keeps a per-day cache that lets a request fall back to an earlier response.
 * preload() fetches ads ahead of time; parseCreatives turns the response into creatives for
 * CreativePreloader and saves the raw response under 'csar' plus, under 'csabr', a JSON object
 * mapping each slot's start date to a request-mode string listing its ads. requestAd() sends
 * today's 'csabr' entry as the request mode when the slot supports pre-requests, listening itself
 * and forwarding results to the caller. When that request gets no response, onError replays the
 * cached 'csar' response through the same AdRequester.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.mcto.sspsdk.QyAdSlot;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash ad provider.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SplashAdProvider implements AdLoadListener {

    /**
     * The only ad type id, passed to every splash request.
     */
    private static final int[] adTypeIds = new int[] {1380};

    /**
     * Passed unchanged to HttpRequest.Builder.timeouts for the preload request.
     */
    private static final int[] timeouts = new int[] {5000, 10000};

    /**
     * The caller's listener for a pre-request load; only the pre-request branch of requestAd sets
     * it.
     */
    private AdLoadListener delegate = null;

    /**
     * Requester of the last pre-request load, reused by onError to replay the cached response.
     */
    private AdRequester adLoader = null;

    /**
     * Set when the cached response is replayed and never cleared, so the fallback runs at most
     * once per instance.
     */
    private volatile boolean loading = false;

    /**
     * Set by every requestAd call; onError falls back to the cache only after a request was made.
     */
    private boolean preRequested = false;

    /**
     * Returns null when the response has no ad slots or cannot be parsed. A response with no slots
     * still saves the raw body and an empty 'csabr', which clears every day's entry.
     */
    static CreativeSet parseCreatives(String result) {
        try {
            JSONObject jObject = new JSONObject(result);
            CreativeSet prefetchCreativeSet = new CreativeSet();
            JSONObject metaData = new JSONObject();
            JSONArray adSlots = jObject.optJSONArray("adSlots");
            if (adSlots != null && adSlots.length() > 0) {
                int slotsSize = adSlots.length();
                for (int index = 0; index < slotsSize; index++) {
                    JSONObject adSlot = adSlots.optJSONObject(index);
                    if (adSlot == null) {
                        continue;
                    }
                    JSONArray ads = adSlot.optJSONArray("ads");
                    if (ads == null || ads.length() == 0) {
                        continue;
                    }
                    // Start and end times come from the slot and are shared by all its creatives;
                    // the start time is multiplied by 1000 before it is formatted as the date key.
                    long adInfoStart = adSlot.optLong("orderItemStartTime");
                    long adInfoEnd = adSlot.optLong("orderItemEndTime");
                    int adCount = ads.length();
                    StringBuilder adRecords = new StringBuilder();
                    for (int adIndex = 0; adIndex < adCount; adIndex++) {
                        JSONObject adInfoObj = ads.optJSONObject(adIndex);
                        if (adInfoObj == null) {
                            continue;
                        }
                        JSONObject creativeObj = adInfoObj.optJSONObject("creativeObject");
                        if (creativeObj == null) {
                            continue;
                        }
                        Creative info = new Creative();
                        info.startTime = adInfoStart;
                        info.endTime = adInfoEnd;
                        info.renderType = creativeObj.optString("renderType");
                        // Image creatives use the portrait URL; anything else is a video whose URL
                        // is resolved from dynamicUrl, with a flag set when videoSource is 1.
                        if ("image".equals(info.renderType)) {
                            info.url = creativeObj.optString("portraitUrl");
                        } else {
                            String dynamicUrl = creativeObj.optString("dynamicUrl");
                            info.url = AdDataUtils.resolveVideoUrl(dynamicUrl,
                                    creativeObj.optInt("videoSource") == 1);
                        }
                        // crn is a short name taken from the URL: drop the query, keep the last
                        // path segment, cut to 4 characters. Example: /img/ab12cd.jpg?v=2 becomes
                        // /img/ab12cd.jpg, then ab12cd.jpg, then ab12. A URL with no '/' past its
                        // first character leaves crn empty.
                        String crUrl = info.url;
                        String crn = "";
                        if (!StringUtils.isEmpty(crUrl)) {
                            int urlEnd = crUrl.indexOf('?');
                            if (urlEnd > 0) {
                                crUrl = crUrl.substring(0, urlEnd);
                            }
                            int end = crUrl.lastIndexOf('/');
                            if (end > 0) {
                                crn = crUrl.substring(end + 1);
                            }
                        }
                        if (crn.length() > 4) {
                            crn = crn.substring(0, 4);
                        }

                        prefetchCreativeSet.creatives.add(info);
                        // Each ad appends one record of the form
                        // ori:orderItemId,cra:creativeId,crn:crn; to its slot's list.
                        adRecords.append("ori:")
                                .append(adInfoObj.optString("orderItemId"))
                                .append(",cra:")
                                .append(adInfoObj.optString("creativeId"))
                                .append(",crn:")
                                .append(crn)
                                .append(";");
                    }
                    // Slots starting on the same date write the same key, so the later slot's
                    // records replace the earlier ones.
                    String key = AdDataUtils.formatDate(adInfoStart * 1000,
                            "yyyy-MM-dd");
                    // The stored value is a complete request-mode string that requestAd can send
                    // as it is.
                    String records = "rm=1&boi=" + AdDataUtils.encode(adRecords.toString());
                    metaData.put(key, records);
                }
                saveCreativeCache(result, metaData.toString());
                return prefetchCreativeSet;
            } else {
                saveCreativeCache(result, "");
                return null;
            }
        } catch (Exception ex) {
            Logger.d("ssp_splash_provider", "getPreLoadCreative: ", ex);
            return null;
        }
    }

    /**
     * Preload ad.
     */
    public static void preload(QyAdSlot slot, int networkType) {
        String adKey = AdDataUtils.buildAdKey(slot.getCodeId());
        // Read once and used for both the URL and the request, so the two agree.
        boolean requestAggregate = PlatformUtils.aggregateEnabled;
        // Preload requests pass the mode rm=0, while requestAd defaults to rm=1.
        String preloadUrl = AdRequester.buildRequestUrl(AdType.SPLASH, slot,
                adKey, "rm=0", requestAggregate, networkType);
        HttpCallback listener = new HttpCallback() {
            @Override
            public void onFailure(int errCode, HttpCallback.ResponseInfo headers) {
                try {
                    // Any failure other than a timeout drops today's cached record list, so
                    // today's requestAd falls back to rm=1; a timeout keeps it.
                    if (HttpCallback.ERROR_TIMEOUT != errCode
                            && !StringUtils.isEmpty(SharedStore.getInstance(ContextHolder.getContext())
                            .getString("csabr"))) {
                        String response = SharedStore.getInstance(ContextHolder.getContext()).getString("csabr");
                        JSONObject jsonObject = new JSONObject(response);
                        String today = AdDataUtils.formatToday("yyyy-MM-dd");
                        if (jsonObject.has(today)) {
                            jsonObject.remove(today);
                            SharedStore.getInstance(ContextHolder.getContext())
                                    .putString("csabr",
                                            jsonObject.toString());
                        }
                    }
                } catch (Throwable throwable) {
                    Logger.d("ssp_sdk", "updateLocalResponse(): ", throwable);
                }
            }

            @Override
            public void onSuccess(String rsp, HttpCallback.ResponseInfo headers) {
                // A successful preload refreshes both caches through parseCreatives before its
                // creatives are prefetched.
                CreativePreloader.getInstance().preload(SplashAdProvider.parseCreatives(rsp));
            }
        };

        HttpRequest request = new HttpRequest.Builder().method("GET").timeouts(timeouts).url(preloadUrl).tag(adKey)
                .aggregate(requestAggregate).callback(listener).build();
        HttpDispatcher.getInstance().enqueue(request);
    }

    /**
     * Both keys are written in one putAll, so the raw response and its metadata are replaced
     * together.
     */
    private static void saveCreativeCache(String response, String metaData) {
        HashMap<String, String> config = new HashMap<>(2);
        config.put("csar", response);
        config.put("csabr", metaData);
        SharedStore.getInstance(ContextHolder.getContext()).putAll(config);
    }

    /**
     * request splash ad data.
     * @param callback The callback function to handle load request.
     * @param maxTimeout The max timeout.
     */
    public void requestAd(@NonNull QyAdSlot qySlot, int maxTimeout, @NonNull AdLoadListener callback) {
        preRequested = true;
        String adRequestType = "rm=1";
        // Pre-request path: today's entry of 'csabr' becomes the request mode; with no entry for
        // today the mode stays rm=1.
        if (qySlot.isSupportPreRequest()) {
            String creativeCache = SharedStore.getInstance(ContextHolder.getContext())
                    .getString("csabr");
            if (!StringUtils.isEmpty(creativeCache)) {
                // obtain creative cache for today
                try {
                    JSONObject jsonObject = new JSONObject(creativeCache);
                    creativeCache = jsonObject.optString(AdDataUtils.formatDate(System.currentTimeMillis(),
                            "yyyy-MM-dd"));
                } catch (JSONException e) {
                    Logger.d("ssp_splash_provider", "requestAd: ", e);
                }
            }

            if (StringUtils.isEmpty(creativeCache)) {
                adRequestType = "rm=1";
            } else {
                adRequestType = creativeCache;
            }

            // This provider becomes the requester's listener so it can intercept errors; delegate
            // receives the results.
            delegate = callback;
            adLoader = AdRequester.builder()
                    .listener(this)
                    .slot(qySlot)
                    .adType(AdType.SPLASH).requestMode(adRequestType)
                    .timeout(maxTimeout)
                    .adTypeIds(adTypeIds)
                    .build();

            adLoader.request();
        } else {
            // Without pre-request support the caller listens directly, so neither the cache nor
            // this provider's callbacks take part.
            AdRequester.builder()
                    .listener(callback)
                    .slot(qySlot)
                    .adType(AdType.SPLASH)
                    .timeout(maxTimeout)
                    .adTypeIds(adTypeIds)
                    .build()
                    .request();
        }
    }

    @Override
    public void onAdLoaded(@NonNull AdGroup adGroup) {
        // Reads delegate once into a local so the null check and the call see the same listener.
        AdLoadListener delegateTmp = delegate;
        if (delegateTmp != null) {
            delegateTmp.onAdLoaded(adGroup);
        }
    }

    @Override
    public void onError(int code, @NonNull String msg) {
        // load ad data from the locally stored response.
        if (preRequested
                && !loading
                && AdRequester.ERROR_NO_RESPONSE == code) {
            // Only a no-response error after a request, and only once, replays the cached raw
            // response; an empty cache is reported to delegate as an error instead.
            String creativeCache = SharedStore.getInstance(ContextHolder.getContext())
                    .getString("csar");
            if (StringUtils.isEmpty(creativeCache)) {
                if (delegate != null) {
                    delegate.onError(code, "local data is empty");
                }
                return;
            }

            // Set before replaying so a second no-response error cannot start another replay.
            loading = true;
            // A header with fixed values accompanies the cached body into the same requester,
            // whose listener is still this provider.
            HttpCallback.ResponseInfo header = new HttpCallback.ResponseInfo();
            header.type = 3;
            header.code = 1380;
            adLoader.handleResponse(creativeCache, header);
        } else {
            // Every other error goes straight to delegate.
            delegate.onError(code, msg);
        }
    }
}
