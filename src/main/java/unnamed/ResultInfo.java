/*
 * Plain mutable holder with package-level fields and no constructor logic; every field stays null
 * until a caller sets it.
 */
package unnamed;

import java.util.Map;

/**
 * The outcome of one ad request, as its mixer pingback reports it.
 */
final class ResultInfo {
    String errorMessage;
    Map<String, String> metaInfo;
    /**
     * The ad zone of the answered slot.
     */
    String sspAdZoneId;
    AdType adType;
    String strategyId;
    /**
     * The code id the app requested.
     */
    String adZoneId;
}
