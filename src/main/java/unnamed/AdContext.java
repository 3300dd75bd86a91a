/*
 * Per-request data that every ad from one response reads. AdRequester.handleResponse fills the
 * package-private fields after construction, and the ads read them through the getters.
 * getInventoryParams returns the live map, not a copy.
 */
package unnamed;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * What one ad request and its response share among their ads.
 */
public final class AdContext {
    private final AdType adType;
    private final String requestId;
    private final int slotGroup;
    /**
     * These start empty or false, so a context built for a failed request still answers every
     * getter.
     */
    String extraInfo = "";
    boolean inventoryDisabled = false;
    final Map<String, Object> inventoryParams = new HashMap<>();
    final Map<String, String> adnTokens = new HashMap<>();

    /**
     * @param slotGroup the base of the request's slot indexes: the response's ads are slotGroup + 0, 1, 2, ...
     */
    AdContext(AdType adType, String requestId, int slotGroup) {
        this.adType = adType;
        this.requestId = requestId;
        this.slotGroup = slotGroup;
    }

    public AdType getAdType() {
        return adType;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getSlotGroup() {
        return slotGroup;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public boolean isInventoryDisabled() {
        return inventoryDisabled;
    }

    public Map<String, Object> getInventoryParams() {
        return inventoryParams;
    }

    /**
     * Returns "" for an unknown key.
     */
    public String getAdnToken(String key) {
        String token = adnTokens.get(key);
        return token != null ? token : "";
    }

    /**
     * The query parameters of a tracking URL, as a HashMap; empty for a URL without a query.
     */
    public Map<String, Object> parseTrackingParams(String url) {
        HashMap<String, Object> params = new HashMap<>();
        if (StringUtils.isEmpty(url)) {
            return params;
        }
        Uri uri = Uri.parse(url);
        // Uri.getQueryParameterNames throws on opaque URIs such as "mailto:x", so those return the
        // empty map instead.
        if (uri.isOpaque()) {
            return params;
        }
        for (String name : uri.getQueryParameterNames()) {
            // For a repeated name, getQueryParameter gives the first value, so "?a=1&a=2" maps a
            // to "1".
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }
}
