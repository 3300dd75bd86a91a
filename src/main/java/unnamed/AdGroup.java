/*
 * Result container filled by AdRequester.handleResponse. The group is created first with the
 * response's context, the slot's code id as slot key, and the first slot's ad zone id. Ads are
 * then appended to the package-private items list as they parse successfully.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads of one slot in an ad response, with the context of the request that loaded them.
 */
public final class AdGroup {
    final List<AdItem> items = new ArrayList<>();
    final AdContext adContext;
    private final String slotKey;
    private final String adZoneId;

    AdGroup(AdContext adContext, String slotKey, String adZoneId) {
        this.adContext = adContext;
        this.slotKey = slotKey;
        this.adZoneId = adZoneId;
    }

    public AdContext getAdContext() {
        return adContext;
    }

    public String getSlotKey() {
        return slotKey;
    }

    public String getAdZoneId() {
        return adZoneId;
    }
}
