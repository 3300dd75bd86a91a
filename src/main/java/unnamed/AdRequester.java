/*
 * Performs one ad request per instance. The Builder collects the listener, slot, type, request
 * mode, timeout and ad type ids, and construction derives a random ad key and a slot group from a
 * process-wide counter. request builds the URL, records the start time and enqueues an HttpRequest
 * on HttpDispatcher. Its callback sends a response to handleResponse and a failure to fail. Every
 * path reports to the listener first and then adds a mixer pingback with the request count and
 * duration; a parsed response also sends an inventory pingback, and creative-error pingbacks for
 * ads that fail to parse.
 */
package unnamed;

import com.mcto.sspsdk.QyAdSlot;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends one ad request and turns its response into an AdGroup for the listener.
 */
final class AdRequester {
    /**
     * The request got no answer.
     */
    static final int ERROR_NO_RESPONSE = 1;
    /**
     * ERROR_PARSE is used when the response is not valid JSON or parsing throws. ERROR_NO_AD is
     * used when the response parsed but no ad survived.
     */
    static final int ERROR_PARSE = 2;
    static final int ERROR_NO_AD = 3;

    /**
     * Shared by all requesters in the process, so each instance gets a distinct slot group.
     */
    private static final AtomicInteger REQUESTS = new AtomicInteger();

    private final AdLoadListener listener;
    private final QyAdSlot slot;
    private final AdType adType;
    private final String requestMode;
    private final int timeout;
    private final int[] adTypeIds;
    private final String adKey;
    /**
     * The response's ads have the indexes slotGroup + 0, 1, 2, ... in order; the low 12 bits are the ad's.
     */
    private final int slotGroup = REQUESTS.incrementAndGet() << 12;
    private final TrackingStats stats = new TrackingStats();
    private long startTime;

    private AdRequester(Builder builder) {
        listener = builder.listener;
        slot = builder.slot;
        adType = builder.adType;
        requestMode = builder.requestMode;
        timeout = builder.timeout;
        adTypeIds = builder.adTypeIds;
        // The key needs the slot, so construction throws NullPointerException when no slot was
        // set.
        adKey = AdDataUtils.buildAdKey(slot.getCodeId());
    }

    static Builder builder() {
        return new Builder();
    }

    /**
     * The ad URL with the request's query: code id, ad type, ad key, request mode ("k=v&.." form),
     * aggregate flag and network type.
     */
    static String buildRequestUrl(AdType adType, QyAdSlot slot, String adKey, String requestMode,
                                  boolean aggregate, int networkType) {
        // With mode "rm=1", type value 2, aggregate on and network 4, the query is
        // "?codeId=example-slot&adType=2&adKey=KEY&rm=1&aggregate=1&network=4". Only the code id
        // is encoded; the mode is appended raw.
        return SspUrls.getAdUrl() + "?codeId=" + AdDataUtils.encode(slot.getCodeId())
                + "&adType=" + adType.getValue() + "&adKey=" + adKey + "&" + requestMode
                + "&aggregate=" + (aggregate ? 1 : 0) + "&network=" + networkType;
    }

    /**
     * Sends the request; the listener hears the loaded group or an error code.
     */
    void request() {
        // Read once, so the URL's aggregate flag and the HttpRequest's aggregate setting always
        // agree.
        boolean aggregate = PlatformUtils.aggregateEnabled;
        StringBuilder url = new StringBuilder(buildRequestUrl(adType, slot, adKey, requestMode, aggregate,
                Integer.parseInt(NetworkStatus.getNetworkType())));
        if (adTypeIds != null) {
            url.append("&adTypeIds=");
            for (int i = 0; i < adTypeIds.length; i++) {
                // Ids are comma-separated: {3, 7} gives "&adTypeIds=3,7". An empty array still
                // adds the bare parameter, while null adds nothing.
                url.append(i > 0 ? "," : "").append(adTypeIds[i]);
            }
        }
        // Counted before sending; the count goes into the mixer pingback together with the
        // duration.
        stats.requestCount++;
        // Set here so updateDuration measures from the send to the callback.
        startTime = System.currentTimeMillis();
        // A single-element timeouts array carries the builder's timeout, and the ad key serves as
        // the request's tag.
        HttpRequest request = new HttpRequest.Builder().method("GET").timeouts(new int[] {timeout})
                .url(url.toString()).tag(adKey).aggregate(aggregate).callback(new HttpCallback() {
                    @Override
                    public void onSuccess(String response, ResponseInfo info) {
                        handleResponse(response, info);
                    }

                    @Override
                    public void onFailure(int errorCode, ResponseInfo info) {
                        updateDuration();
                        // Nothing was parsed, so this context uses the ad key as the request id
                        // and has empty extra info, inventory and tokens.
                        fail(newResult(info), new AdContext(adType, adKey, slotGroup), ERROR_NO_RESPONSE,
                                "no response: " + errorCode);
                    }
                }).build();
        HttpDispatcher.getInstance().enqueue(request);
    }

    /**
     * Parses the response's "adSlots"/"ads" into one AdGroup, drops the ads that fail to parse
     * and hands the group to the listener; with no ad left, or a response that is not an ad
     * response, the listener gets an error. The mixer pingback follows what the listener hears.
     */
    void handleResponse(String response, HttpCallback.ResponseInfo info) {
        // Measured before parsing, so the duration covers only the time from send to callback.
        updateDuration();
        ResultInfo result = newResult(info);
        // A fallback context that uses the ad key as the request id, so fail has a context even
        // when the JSON itself does not parse.
        AdContext context = new AdContext(adType, adKey, slotGroup);
        AdGroup group;
        try {
            JSONObject json = new JSONObject(response);
            // Rebuilt once the JSON parses; the server's requestId replaces the ad key when
            // present.
            context = new AdContext(adType, json.optString("requestId", adKey), slotGroup);
            context.extraInfo = json.optString("extraInfo");
            context.inventoryDisabled = json.optBoolean("inventoryDisabled");
            context.inventoryParams.putAll(AdDataUtils.toMap(json.optJSONObject("inventory")));
            JSONObject tokens = json.optJSONObject("adnTokens");
            if (tokens != null) {
                for (Iterator<String> keys = tokens.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    context.adnTokens.put(key, tokens.optString(key));
                }
            }
            result.strategyId = json.optString("strategyId");
            JSONArray slots = json.optJSONArray("adSlots");
            // Only the first slot's adZoneId names the group and the pingback, even when the
            // response has several slots.
            JSONObject first = slots != null ? slots.optJSONObject(0) : null;
            result.sspAdZoneId = first != null ? first.optString("adZoneId") : "";
            group = new AdGroup(context, slot.getCodeId(), result.sspAdZoneId);
            // Null when the response has no trackingTimeouts; every AdItem receives the same
            // array.
            int[] trackingTimeouts = AdDataUtils.toIntArray(json.optJSONArray("trackingTimeouts"));
            // position runs across all slots, while i restarts in each slot. With two slots of two
            // ads each, the indexes are slotGroup + 0 to 3 and indexInSlot is 0, 1, 0, 1. position
            // also advances for ads that then fail to parse, so the kept ads can have gaps.
            int position = 0;
            for (int n = 0; slots != null && n < slots.length(); n++) {
                JSONObject adSlot = slots.optJSONObject(n);
                JSONArray ads = adSlot != null ? adSlot.optJSONArray("ads") : null;
                for (int i = 0; ads != null && i < ads.length(); i++) {
                    JSONObject ad = ads.optJSONObject(i);
                    // Entries that are not objects are skipped without using a position.
                    if (ad == null) {
                        continue;
                    }
                    AdItem item = new AdItem(slotGroup + position++, group, true, trackingTimeouts);
                    item.setIndexInSlot(i);
                    item.parseJson(ad);
                    // An empty error reason after parseJson keeps the ad. Otherwise the ad is
                    // dropped and a CREATIVE_ERROR pingback carries the reason.
                    if (StringUtils.isEmpty(item.getErrorReason())) {
                        group.items.add(item);
                    } else {
                        Map<String, String> reason = new HashMap<>();
                        reason.put("reason", item.getErrorReason());
                        PingbackManager.getInstance().addCreativeEvent(StatType.CREATIVE_ERROR, item, reason);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.d("ssp_request", "handleResponse: ", ex);
            fail(result, context, ERROR_PARSE, "bad response: " + ex.getMessage());
            return;
        }
        // Sent for every parsed response, including one with no usable ad, because it comes before
        // the no-ad check.
        PingbackManager.getInstance().reportInventoryEvent(context);
        if (group.items.isEmpty()) {
            fail(result, context, ERROR_NO_AD, "no ad");
            return;
        }
        // The listener hears the group before MIXER_SUCCESS is added, the same order fail uses for
        // onError and MIXER_ERROR.
        listener.onAdLoaded(group);
        PingbackManager.getInstance().addMixerEvent(StatType.MIXER_SUCCESS, result, stats, context);
    }

    private void updateDuration() {
        // Gives 0 if no start time was recorded. The cast to int holds durations up to about 24
        // days.
        stats.requestDuration = startTime > 0 ? (int) (System.currentTimeMillis() - startTime) : 0;
    }

    private ResultInfo newResult(HttpCallback.ResponseInfo info) {
        ResultInfo result = new ResultInfo();
        result.adType = adType;
        result.adZoneId = slot.getCodeId();
        result.sspAdZoneId = "";
        result.strategyId = "";
        result.metaInfo = new HashMap<>();
        // The response info's type and code are stored as text under "src" and "code" for the
        // mixer pingback.
        result.metaInfo.put("src", String.valueOf(info.type));
        result.metaInfo.put("code", String.valueOf(info.code));
        return result;
    }

    private void fail(ResultInfo result, AdContext context, int code, String message) {
        result.errorMessage = message;
        listener.onError(code, message);
        PingbackManager.getInstance().addMixerEvent(StatType.MIXER_ERROR, result, stats, context);
    }

    /**
     * The request's own figures for its mixer pingback.
     */
    static final class TrackingStats {
        int requestCount;
        int requestDuration;
    }

    static final class Builder {
        private AdLoadListener listener;
        private QyAdSlot slot;
        /**
         * Defaults are the unknown type, mode "rm=1", a 5000 ms timeout and no ad type ids. The
         * listener and slot have no default and must be set.
         */
        private AdType adType = AdType.UNKNOW;
        private String requestMode = "rm=1";
        private int timeout = 5000;
        private int[] adTypeIds;

        Builder listener(AdLoadListener listener) {
            this.listener = listener;
            return this;
        }

        Builder slot(QyAdSlot slot) {
            this.slot = slot;
            return this;
        }

        Builder adType(AdType adType) {
            this.adType = adType;
            return this;
        }

        /**
         * The request mode as query pairs; "rm=1" when not set.
         */
        Builder requestMode(String requestMode) {
            this.requestMode = requestMode;
            return this;
        }

        /**
         * @param timeout connect and read timeout in ms
         */
        Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * The ad type ids the request asks for.
         */
        Builder adTypeIds(int[] adTypeIds) {
            this.adTypeIds = adTypeIds;
            return this;
        }

        AdRequester build() {
            return new AdRequester(this);
        }
    }
}
