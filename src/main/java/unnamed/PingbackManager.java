/*
 * Collects ad pingback events and POSTs them as JSON bodies to the pingback URL. Each add method
 * turns an AdItem or AdContext into a PingbackEvent and files it in one of three queues under a
 * group key, mostly the slot index with its low 12 bits cleared. Ad events batch until a counter
 * reaches its limit, while monitor events (creative, mixer and tracking) and statistics events are
 * flushed by the same call that queues them. Every queue change and flush holds the singleton's
 * monitor, and each flush sends one JSON object per group key and then clears its queue.
 */
package unnamed;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 负责发送ad接口的埋点数据,
 * <p>
 * 模块1，ad广告埋点上报，合并发送
 * 模块2，creative监测埋点上报
 * 模块3，inventory库存统计埋点上报
 * 模块5，statistics上报
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class PingbackManager {
    /**
     * Batched ad events plus one: it starts at 1, rises once per addAdEvent, and flushAdEvents
     * resets it to 1.
     */
    private int adEventCount;
    /**
     * Nothing increments this, so it stays at 1; with monitorEventLimit at 1, the check in
     * flushIfNeeded always passes and every addEvent flushes the monitor queue.
     */
    private int monitorEventCount;
    /**
     * Volatile so the unlocked read in getInstance sees a fully built manager.
     */
    private static volatile PingbackManager instance = null;
    /**
     * Also fixed at 1, so every flushIfNeeded call flushes the statistics queue as well.
     */
    private int statisticsEventCount;
    /**
     * Ad events flush once adEventCount reaches 5. Starting from 1, the fourth batched ad event
     * triggers the flush; each flush starts the count again.
     */
    private int adEventLimit = 5;
    private int monitorEventLimit = 1;
    /**
     * addStatisticsEvent compares this with the number of group keys, not events, so one queued
     * key is enough to flush.
     */
    private int statisticsEventLimit = 1;
    /**
     * Ad queue: group key, then slot index, then events in arrival order; the inner HashMap and
     * ArrayList are only touched while holding this instance's lock.
     */
    private Map<Integer, Map<Integer, List<PingbackEvent>>> adEvents;
    /**
     * Monitor queue: group key, then event name (creative, mixer, tracking, adxtracking or a
     * tracking URL's p value), then events.
     */
    private Map<Integer, Map<String, List<PingbackEvent>>> monitorEvents;
    /**
     * Statistics queue: group key to events.
     */
    private Map<Integer, List<PingbackEvent>> statisticsEvents;
    {
        adEventCount = 1;
        monitorEventCount = 1;
        statisticsEventCount = 1;
        adEvents = new ConcurrentHashMap<>();
        monitorEvents = new ConcurrentHashMap<>();
        statisticsEvents = new ConcurrentHashMap<>();
    }

    /**
     * Double-checked locking: the unlocked read serves the common case, and the second null test
     * under the class lock keeps two racing first callers from creating two managers.
     */
    public static PingbackManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (PingbackManager.class) {
            if (instance == null) {
                instance = new PingbackManager();
            }
        }
        return instance;
    }

    private PingbackManager() {
    }

    /**
     * 发送ad事件做合并处理，批量发送
     */
    public void addAdEvent(StatType what, @NonNull AdItem item) {
        // Items without an AdContext are dropped silently.
        AdContext adContext = item.getAdContext();
        if (adContext == null) {
            return;
        }

        PingbackEvent event = new PingbackEvent(adContext);
        event.type = what.type;
        event.requestId = adContext.getRequestId();
        event.orderItemId = item.getOrderItemId();
        event.creativeId = item.getCreativeId();
        event.dspId = item.getDspId();
        event.trackingExtInfo = item.getTrackingExtInfo();
        event.indexInSlot = item.indexInSlot;
        event.extInfo = item.getStatString(what);
        event.templateType = item.getTemplateType();
        event.debugInfo = item.getAdInfo();
        //batch events
        int slotIndex = item.getSlotIndex();
        // Same monitor as the synchronized flush methods, so flushAdEvents cannot clear the maps
        // while this is adding to them.
        synchronized (PingbackManager.this) {
            // Clearing the low 12 bits groups nearby slots: 0x2005 (8197) and 0x2ABC (10940) both
            // give key 0x2000 (8192), so they go out in one request, each slot as its own array
            // entry.
            int key = slotIndex & ~0xfff;
            Map<Integer, List<PingbackEvent>> map = adEvents.get(key);
            if (map == null) {
                map = new HashMap<>();
                adEvents.put(key, map);
            }
            // This local shadows the adEvents field; it is the per-slot list inside the group map.
            List<PingbackEvent> adEvents = map.get(slotIndex);
            if (adEvents == null) {
                adEvents = new ArrayList<>();
                map.put(slotIndex, adEvents);
            }
            adEvents.add(event);
            adEventCount++;
            // Besides the ad check, this also flushes the monitor and statistics queues, because
            // their counters always sit at their limits.
            flushIfNeeded();
        }
    }

    public void addCreativeEvent(@NonNull StatType statType, @NonNull AdItem item,
                                 Map<String, String> extendInfo) {
        // @NonNull is only an annotation, so a null item is still checked for and ignored.
        if (item == null) {
            return;
        }
        AdContext adContext = item.getAdContext();
        if (adContext == null) {
            return;
        }
        PingbackEvent event = new PingbackEvent(adContext);
        event.type = statType.type;
        event.errorCode = statType.errorCode;
        event.uniqueKey = item.getUniqueKey();
        event.extInfo = item.getStatString(statType);
        if (extendInfo != null) {
            // The extra map is flattened by AdDataUtils.joinMap with the ';' and ':' separators
            // into errorMessage, which is written as em; without it errorMessage stays unset.
            event.errorMessage = AdDataUtils.joinMap(extendInfo, ";", ":", true);
        }
        event.debugInfo = item.getAdInfo();
        event.requestId = adContext.getRequestId();
        // Same 12-bit grouping as for ad events, but the event goes to the monitor queue under the
        // name creative, which flushIfNeeded sends at once.
        int key = item.getSlotIndex() & ~0xfff;
        addEvent(key, "creative", event);
    }

    public void addMixerEvent(@NonNull StatType what,
                              @NonNull ResultInfo mixerInfo,
                              @NonNull AdRequester.TrackingStats stats,
                              @NonNull AdContext adContext) {
        if (adContext == null) {
            return;
        }
        PingbackEvent event = new PingbackEvent(adContext);
        event.type = what.type;
        event.errorCode = what.errorCode;
        event.requestId = adContext.getRequestId();
        // The mixer's error message is passed through AdDataUtils.encode before it becomes em.
        event.errorMessage = AdDataUtils.encode(mixerInfo.errorMessage);
        event.requestCount = stats.requestCount;
        event.requestDuration = stats.requestDuration;
        event.metaInfo = AdDataUtils.joinMap(mixerInfo.metaInfo, ";", ":", true);
        // Sent as aci: the SSP zone id appears twice (sspazId and y), ct is 1 only for ROLL ads,
        // and stni is the strategy id; for example, zone 12, a roll ad and strategy 3 give
        // sspazId:12;sspadt:<type value>;y:12;ct:1;stni:3.
        event.debugInfo = "sspazId:" + mixerInfo.sspAdZoneId + ";"
                + "sspadt:" + mixerInfo.adType.getValue() + ";"
                + "y:" + mixerInfo.sspAdZoneId + ";"
                + "ct:" + (AdType.ROLL.equals(mixerInfo.adType) ? "1" : "0") + ";"
                + "stni:" + mixerInfo.strategyId;
        // Sent as x: the ad zone id, devm 1 when not in release mode and 0 otherwise, then the
        // context's extra info appended as it is.
        event.extInfo = "azId:" + mixerInfo.adZoneId + ";"
                + "devm:" + (!PlatformUtils.isReleaseMode() ? "1;" : "0;")
                + adContext.getExtraInfo();
        //batch events
        int key = adContext.getSlotGroup();
        // Mixer events are grouped by the context's slot group instead of a masked slot index.
        addEvent(key, "mixer", event);
    }

    public void reportInventoryEvent(AdContext adContext) {
        // Skipped for a null context, disabled inventory, empty inventory params and splash ads;
        // otherwise the event is not queued but sent immediately.
        if (adContext == null || adContext.isInventoryDisabled() || adContext.getInventoryParams().isEmpty()
                || AdType.SPLASH.equals(adContext.getAdType())) {
            return;
        }
        PingbackEvent event = new PingbackEvent(adContext);
        event.type = StatType.INVENTORY.type;
        event.inventoryParams = adContext.getInventoryParams();
        event.requestId = adContext.getRequestId();

        // This stays empty if JSON building fails or the params are empty, and sendPingback then
        // sends nothing.
        String content = "";
        try {
            JSONStringer stringer = new JSONStringer();
            stringer.object();
            // add common event information
            event.appendCommonInfo(stringer);

            // Layout: the common info keys come first, then inventory: [{t:[type], each non-null
            // param, rid}].
            stringer.key("inventory").array();
            stringer.object();
            stringer.key("t").array();

            stringer.value(event.type);
            stringer.endArray();
            Map<String, Object> extend = event.inventoryParams;
            if (extend != null && !extend.isEmpty()) {
                for (Map.Entry<String, Object> entry : extend.entrySet()) {
                    if (entry.getValue() != null) {
                        stringer.key(entry.getKey()).value(entry.getValue());
                    }
                }
                // The closing calls sit inside the non-empty branch, so content is only set once
                // the whole object has been closed.
                AdDataUtils.putOptional(stringer, "rid", event.requestId);
                stringer.endObject();
                stringer.endArray();
                stringer.endObject();
                content = stringer.toString();
            }
        } catch (JSONException e) {
            Logger.d("ssp_pingback",
                    "buildInventoryEventsValue(): json error:", e);
        }
        sendPingback(content);
    }

    /**
     * Flushes statistics, then ad, then monitor queues; each flush takes the lock on its own, so
     * the three together are not one atomic step.
     */
    public void flushAll() {
        flushStatisticsEvents();
        flushAdEvents();
        flushMonitorEvents();
    }

    /**
     * 统计广告一个阶段的状态，达到数量上限时发送
     */
    public void addStatisticsEvent(@NonNull StatType statType, @NonNull AdItem item,
                                   Map<String, String> extendInfo) {
        if (item == null) {
            return;
        }
        AdContext adContext = item.getAdContext();
        if (adContext == null) {
            return;
        }
        PingbackEvent event = new PingbackEvent(adContext);
        event.type = statType.type;
        event.errorCode = statType.errorCode;
        event.uniqueKey = item.getUniqueKey();
        event.extInfo = item.getStatString(statType);
        event.debugInfo = item.getAdInfo();
        event.requestId = adContext.getRequestId();
        if (extendInfo != null) {
            // errMsg becomes em unchanged; a non-empty extCustom is appended to the getStatString
            // value in extInfo, which is how reportAdnServerEvent adds its timing fields.
            event.errorMessage = extendInfo.get("errMsg");
            String extCustom = extendInfo.get("extCustom");
            if (!TextUtils.isEmpty(extCustom)) {
                event.extInfo += extCustom;
            }
        }

        int key = item.getSlotIndex() & ~0xfff;
        synchronized (this) {
            List<PingbackEvent> statEvents = statisticsEvents.get(key);
            if (statEvents == null) {
                statEvents = new ArrayList<>();
                statisticsEvents.put(key, statEvents);
            }
            statEvents.add(event);
            // Counts group keys against statisticsEventLimit (1); a key was just filled, so this
            // flushes every time.
            if (statisticsEvents.size() >= statisticsEventLimit) {
                flushStatisticsEvents();
            }
        }
    }

    public void addTrackingEvent(StatType statType, final AdItem adItem,
                                 Map<TrackingParamKey, Object> trackingParams) {
        if (adItem == null) {
            return;
        }
        AdContext adContext = adItem.getAdContext();
        if (adContext == null) {
            return;
        }
        Map<String, Object> extraParams = null;
        String baseKey;
        // The ranges depend on StatType declaration order: Enum.compareTo compares ordinals, so
        // every constant declared between a SUCCESS and its PARAM_ERROR counts as part of that
        // group.
        if (statType.compareTo(StatType.TRACKING_SUCCESS) >= 0
                && statType.compareTo(StatType.TRACKING_PARAM_ERROR) <= 0) {
            baseKey = "tracking";
        } else if (statType.compareTo(StatType.ADX_TRACKING_SUCCESS) >= 0
                && statType.compareTo(StatType.ADX_TRACKING_PARAM_ERROR) <= 0) {
            baseKey = "adxtracking";
        } else if (statType.compareTo(StatType.QXT_TRACKING_SUCCESS) >= 0
                && statType.compareTo(StatType.QXT_TRACKING_PARAM_ERROR) <= 0) {
            // QXT events take their event name from the tracking URL's parsed p parameter; when
            // there are no parsed params or no p, the event is dropped.
            String url = String.valueOf(trackingParams.get(TrackingParamKey.KEY_TRACKING_URL));
            extraParams = adContext.parseTrackingParams(url);
            if (extraParams.isEmpty() || extraParams.get("p") == null) {
                return;
            }
            baseKey = String.valueOf(extraParams.get("p"));
        } else {
            // StatTypes outside the three ranges are ignored.
            return;
        }
        PingbackEvent event = new PingbackEvent(adContext);
        event.type = statType.type;
        event.errorCode = statType.errorCode;
        // The parsed QXT params are copied into a new map; buildMonitorValue later writes them as
        // extra keys, except q.
        if (extraParams != null && !extraParams.isEmpty()) {
            event.trackingParams = new HashMap<>();
            event.trackingParams.putAll(extraParams);
        }
        try {
            Object oLatency = trackingParams.get(TrackingParamKey.KEY_REQUEST_DURATION);
            // Accepts an Integer or any value whose string form parses as an int: 250 and "250"
            // both give 250, and a missing value gives 0. A non-numeric value throws, the catch
            // below leaves the rest of this block unset, and the event is still queued.
            event.requestDuration = oLatency != null
                    ? (oLatency instanceof Integer ? (int) oLatency
                    : Integer.parseInt(String.valueOf(oLatency))) : 0;
            Object oCount = trackingParams.get(TrackingParamKey.KEY_REQUEST_COUNT);
            event.requestCount = oCount != null
                    ? (oCount instanceof Integer ? (int) oCount
                    : Integer.parseInt(String.valueOf(oCount))) : 0;
            // If the URL is stored as another type, the cast throws and the same catch handles it.
            String url = (String) trackingParams.get(TrackingParamKey.KEY_TRACKING_URL);
            if (!StringUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                // tt gets the URL's a query parameter, or the text null when it is absent.
                String trackingType = uri.getQueryParameter("a");
                event.extInfo = "tt:" + trackingType + ";";
                // The full URL is added as tu only when the StatType carries an error code.
                if (!TextUtils.isEmpty(statType.errorCode)) {
                    event.extInfo += "tu:" + url + ";";
                }
            }
        } catch (Exception e) {
            Logger.d("ssp_sdk", "assembleTrackEvent():", e);
        }
        event.uniqueKey = adItem.getUniqueKey();
        event.debugInfo = adItem.getAdInfo();
        event.requestId = adContext.getRequestId();
        int key = adItem.getSlotIndex() & ~0xfff;
        addEvent(key, baseKey, event);
    }

    /**
     * 用于统计adn服务的接口延时数据
     */
    public void reportAdnServerEvent(AdItem item, long duration,
                                     String errMsg, int errCode, boolean success) {
        // A null item is ignored without any report.
        if (item != null) {
            HashMap<String, String> extendInfo = new HashMap<>();
            // Only failures get errMsg; for example, errCode 404 gives errCode:404;errMsg:<encoded
            // message>.
            if (!success) {
                extendInfo.put("errMsg", "errCode:" + errCode
                        + ";errMsg:"
                        + AdDataUtils.encode(errMsg));
            }
            // For example, a successful 230 ms call yields
            // adnType:<type>;adnCodeId:<id>;time:230;s:1, which addStatisticsEvent appends to the
            // event's extInfo.
            String extCustom = "adnType:" + item.getOrderItemType()
                    + ";adnCodeId:" + item.getAdnCodeId()
                    + ";time:" + duration + (success ? ";s:1" : ";s:0");
            extendInfo.put("extCustom", extCustom);
            PingbackManager.getInstance().addStatisticsEvent(StatType.ST_ADN_SERVER, item, extendInfo);
        }
    }

    public void reportStartupEvent(@NonNull StatType statType) {
        // Startup events have no AdContext and skip the queues: this one event is built into a
        // statistics body and sent at once.
        PingbackEvent event = new PingbackEvent(null);
        event.type = statType.type;
        event.errorCode = statType.errorCode;
        HashMap<String, String> extInfo = new HashMap<>();
        // osv is the Android release string, and s_an is the app package name from ContextHolder.
        extInfo.put("osv", Build.VERSION.RELEASE);
        extInfo.put("s_an", ContextHolder.getContext().getPackageName());
        event.debugInfo = AdDataUtils.joinMap(extInfo, ";", ":", true);
        event.requestId = AdDataUtils.hash("st" + statType.hashCode());
        List<PingbackEvent> statEvents = new ArrayList<>(1);
        statEvents.add(event);
        String value = buildStatisticsValue(statEvents);
        sendPingback(value);
    }

    /**
     * 监测事件按key和事件名归组，合并成一个json值发送
     */
    private void addEvent(int key, String eventName, PingbackEvent event) {
        // Shares the monitor used by flushMonitorEvents, which reads these maps.
        synchronized (PingbackManager.this) {
            Map<String, List<PingbackEvent>> events = monitorEvents.get(key);
            if (events == null) {
                events = new HashMap<>();
                monitorEvents.put(key, events);
            }
            // This local shadows the monitorEvents field; it is the list for one event name within
            // the group.
            List<PingbackEvent> monitorEvents = events.get(eventName);
            if (monitorEvents == null) {
                monitorEvents = new ArrayList<>();
                events.put(eventName, monitorEvents);
            }
            monitorEvents.add(event);
            // Since monitorEventCount never leaves 1, this sends the monitor queue right away; ad
            // events also go out here if their count has reached the limit.
            flushIfNeeded();
        }
    }

    private void flushIfNeeded() {
        if (adEventCount >= adEventLimit) {
            flushAdEvents();
        }
        if (monitorEventCount >= monitorEventLimit) {
            flushMonitorEvents();
        }
        if (statisticsEventCount >= statisticsEventLimit) {
            flushStatisticsEvents();
        }
    }

    /**
     * 发送批量接口
     */
    private synchronized void flushAdEvents() {
        if (adEvents.isEmpty()) {
            return;
        }
        // One request per group key, shaped {ad:[...], common info}.
        for (Integer key : adEvents.keySet()) {
            String value = "";
            try {
                Map<Integer, List<PingbackEvent>> events = adEvents.get(key);
                if (events != null && !events.isEmpty()) {
                    JSONStringer stringer = new JSONStringer();
                    stringer.object().key("ad");
                    stringer.array();
                    PingbackEvent event = null;
                    // Each slot with events becomes one array entry: t lists every queued type in
                    // order, while sq, od, ct, dp and the optional fields come only from that
                    // slot's first event.
                    for (Integer slotIndex : events.keySet()) {
                        List<PingbackEvent> itemEvents = events.get(slotIndex);
                        if (itemEvents != null && !itemEvents.isEmpty()) {
                            stringer.object();
                            stringer.key("t").array();
                            for (PingbackEvent item : itemEvents) {
                                stringer.value(item.type);
                            }
                            stringer.endArray();
                            event = itemEvents.get(0);
                            //assemble common params
                            stringer.key("sq").value(event.indexInSlot);
                            stringer.key("od").value(event.orderItemId);
                            stringer.key("ct").value(event.creativeId);
                            stringer.key("dp").value(event.dspId);
                            AdDataUtils.putOptional(stringer, "x", event.extInfo);
                            AdDataUtils.putOptional(stringer, "as", event.trackingExtInfo);
                            AdDataUtils.putOptional(stringer, "rid", event.requestId);
                            AdDataUtils.putOptional(stringer, "tt", event.templateType);
                            AdDataUtils.putOptional(stringer, "aci", event.debugInfo);
                            stringer.endObject();
                        }
                    }
                    stringer.endArray();
                    // Common info comes from the first event of the last slot written; if every
                    // slot list was empty, event stays null, value stays empty and nothing is
                    // sent.
                    if (event != null) {
                        // add common event information
                        event.appendCommonInfo(stringer);
                        value = stringer.endObject().toString();
                    } else {
                        stringer.endObject();
                    }
                }
            } catch (JSONException e) {
                Logger.d("ssp_pingback",
                        "buildAdEventsValue(): json error:", e);
            }
            // Called for every key, even after a JSON error; value is then still empty and
            // sendPingback skips it.
            PingbackManager.sendPingback(value);
        }
        // The whole queue is cleared and the count reset only after all keys are processed, so
        // events whose body failed to build are discarded.
        adEvents.clear();
        adEventCount = 1;
    }

    private synchronized void flushMonitorEvents() {
        if (monitorEvents.isEmpty()) {
            return;
        }
        try {
            // An exception ends this loop, but the clear below still runs, so any groups not yet
            // sent are discarded.
            for (Integer key : monitorEvents.keySet()) {
                String value = buildMonitorValue(key);
                sendPingback(value);
            }
        } catch (Exception e) {
            Logger.d("ssp_pingback",
                    "flushMonitorPingback(): ", e);
        }
        monitorEvents.clear();
    }

    private synchronized void flushStatisticsEvents() {
        if (statisticsEvents.isEmpty()) {
            return;
        }
        try {
            for (Integer key : statisticsEvents.keySet()) {
                // Each key's list becomes its own statistics body and request.
                String value = buildStatisticsValue(statisticsEvents.get(key));
                sendPingback(value);
            }
        } catch (Exception e) {
            Logger.d("ssp_pingback",
                    "flushStatisticsPingback(): ", e);
        }
        statisticsEvents.clear();
    }

    /**
     * Reads monitorEvents directly, so it relies on the lock held by flushMonitorEvents, its only
     * caller; empty groups and JSON errors both yield an empty string.
     */
    private String buildMonitorValue(int key) {
        String content = "";
        try {
            Map<String, List<PingbackEvent>> events = monitorEvents.get(key);
            if (events == null || events.isEmpty()) {
                return content;
            }
            JSONStringer stringer = new JSONStringer();
            stringer.object();
            PingbackEvent event = null;
            // Each event name becomes a top-level key holding an array with one object per event.
            for (String eventName : events.keySet()) {
                List<PingbackEvent> sspEvents = events.get(eventName);
                if (sspEvents == null || sspEvents.isEmpty()) {
                    continue;
                }
                stringer.key(eventName).array();

                for (PingbackEvent item : sspEvents) {
                    stringer.object();
                    stringer.key("t").array();
                    stringer.value(item.type);
                    stringer.endArray();
                    stringer.key("rd").value(item.requestDuration);
                    stringer.key("rc").value(item.requestCount);
                    AdDataUtils.putOptional(stringer, "ec", item.errorCode);
                    AdDataUtils.putOptional(stringer, "em", item.errorMessage);
                    AdDataUtils.putOptional(stringer, "ai", item.uniqueKey);
                    AdDataUtils.putOptional(stringer, "rid", item.requestId);
                    AdDataUtils.putOptional(stringer, "x", item.extInfo);
                    AdDataUtils.putOptional(stringer, "aci", item.debugInfo);
                    AdDataUtils.putOptional(stringer, "meti", item.metaInfo);
                    // Tracking params are added as extra keys of the same object, skipping q and
                    // null values.
                    Map<String, Object> extend = item.trackingParams;
                    if (extend == null) {
                        stringer.endObject();
                        continue;
                    }
                    for (Map.Entry<String, Object> entry : extend.entrySet()) {
                        if (!"q".equals(entry.getKey()) && entry.getValue() != null) {
                            stringer.key(entry.getKey()).value(entry.getValue());
                        }
                    }
                    stringer.endObject();
                }
                stringer.endArray();
                // Common info ends up coming from the last event of the last non-empty list.
                event = sspEvents.get(sspEvents.size() - 1);
            }
            if (event != null) {
                // add common event information
                event.appendCommonInfo(stringer);
                content = stringer.endObject().toString();
            } else {
                stringer.endObject();
            }
        } catch (JSONException e) {
        }
        return content;
    }

    @Nullable
    private String buildStatisticsValue(List<PingbackEvent> events) {
        // Returns null when there are no events; sendPingback takes a @Nullable value.
        if (events == null || events.isEmpty()) {
            return null;
        }
        String content = null;
        try {
            JSONStringer stringer = new JSONStringer();
            stringer.object();
            stringer.key("statistics").array();
            PingbackEvent event = null;
            for (PingbackEvent item : events) {
                stringer.object();
                stringer.key("t").array();
                stringer.value(item.type);
                stringer.endArray();
                // Unlike monitor entries, statistics entries carry no rc or meti.
                stringer.key("rd").value(item.requestDuration);
                AdDataUtils.putOptional(stringer, "ec", item.errorCode);
                AdDataUtils.putOptional(stringer, "ai", item.uniqueKey);
                AdDataUtils.putOptional(stringer, "x", item.extInfo);
                AdDataUtils.putOptional(stringer, "rid", item.requestId);
                AdDataUtils.putOptional(stringer, "em", item.errorMessage);
                AdDataUtils.putOptional(stringer, "aci", item.debugInfo);
                stringer.endObject();
                event = item;
            }
            stringer.endArray();
            // Common info comes from the last event in the list.
            if (event != null) {
                // add common event information
                event.appendCommonInfo(stringer);
                content = stringer.endObject().toString();
            } else {
                stringer.endObject();
            }
        } catch (JSONException e) {
            Logger.d("ssp_pingback",
                    "buildStatisticsEventsValue(): json error:", e);
        }
        return content;
    }

    /**
     * Encodes the value with AdDataUtils.encode and hands a POST to SspUrls.getPingbackUrl() to
     * the HttpDispatcher queue; errors while building or enqueueing are logged with the raw
     * payload and not rethrown.
     */
    private static void sendPingback(@Nullable String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        try {
            HttpRequest request =
                    new HttpRequest.Builder()
                            .url(SspUrls.getPingbackUrl())
                            .body(AdDataUtils.encode(value))
                            .method("POST")
                            .build();
            HttpDispatcher.getInstance().enqueue(request);
        } catch (Exception e) {
            Logger.d("ssp_pingback",
                    "Exception. data: " + value, e);
        }
    }
}
