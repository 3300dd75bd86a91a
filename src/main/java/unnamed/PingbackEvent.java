/*
 * A mutable record whose package-visible fields PingbackManager sets directly. appendCommonInfo
 * adds only the device and app fields shared by every pingback, into a JSONStringer object the
 * caller has already opened, since key() throws outside an object.
 */
package unnamed;

import android.os.Build;

import androidx.annotation.Nullable;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * One pingback record as PingbackManager fills it, with the information common to every pingback.
 */
final class PingbackEvent {
    static final String SDK_VERSION = "1.0.0";

    private final AdContext adContext;
    /**
     * Fixed when the event is created, so a delayed upload still reports when the event happened.
     */
    private final long timestamp = System.currentTimeMillis();
    int type;
    String errorCode;
    String errorMessage;
    String requestId;
    String orderItemId;
    String creativeId;
    long dspId;
    String trackingExtInfo;
    /**
     * The ad's order in its slot ("sq").
     */
    int indexInSlot;
    String extInfo;
    String templateType;
    String debugInfo;
    String uniqueKey;
    String metaInfo;
    int requestCount;
    int requestDuration;
    Map<String, Object> inventoryParams;
    Map<String, Object> trackingParams;

    PingbackEvent(@Nullable AdContext adContext) {
        this.adContext = adContext;
    }

    /**
     * Writes the common fields: SDK and OS version, package name, network type, user agent, the
     * BSSID of the last Wi-Fi seen, the event's time and, with a context, the ad type code.
     */
    void appendCommonInfo(JSONStringer stringer) throws JSONException {
        stringer.key("sdkv").value(SDK_VERSION);
        stringer.key("osv").value(Build.VERSION.RELEASE);
        // This needs ContextHolder's context to be set; PlatformUtils shows that it can be null
        // before then.
        stringer.key("pkg").value(ContextHolder.getContext().getPackageName());
        stringer.key("net").value(NetworkStatus.getNetworkType());
        stringer.key("ua").value(DeviceInfo.getInstance().getUserAgent());
        // Goes through AdDataUtils.putOptional rather than key/value, since the BSSID stays empty
        // until DeviceInfo.updateWifiInfo finds one.
        AdDataUtils.putOptional(stringer, "bssid", DeviceInfo.getInstance().getWifiBssid());
        stringer.key("ts").value(timestamp);
        // A pingback without an ad context has no "sspadt" field.
        if (adContext != null) {
            stringer.key("sspadt").value(adContext.getAdType().getValue());
        }
    }
}
