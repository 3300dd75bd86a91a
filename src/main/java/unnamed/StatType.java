/*
 * Fixed table of pingback codes; each constant pairs its type code with an error code and a
 * distinct bit index.
 */
package unnamed;

/**
 * Pingback types: type is the "t" code, errorCode the "ec" of a failure, index the bit that
 * AdItem.markStatOnce keeps. Each SUCCESS..PARAM_ERROR run stays contiguous.
 */
public enum StatType {
    /**
     * The indexes run from 0 to 26 in declaration order, one per constant, while the type codes
     * skip numbers between groups.
     */
    ST_IMPRESSION(1, "", 0),
    ST_START(2, "", 1),
    ST_STOP(3, "", 2),
    ST_COMPLETE(4, "", 3),
    ST_CLICK(5, "", 4),
    ST_DEEPLINK(6, "", 5),
    ST_DOWNLOAD(7, "", 6),
    ST_DOWNLOADED(8, "", 7),
    ST_VIDEO_PLAY_DURATION(9, "", 8),
    ST_ADN_SERVER(20, "", 9),
    ST_STARTUP(21, "", 10),
    INVENTORY(30, "", 11),
    MIXER_SUCCESS(40, "", 12),
    MIXER_ERROR(41, "1", 13),
    CREATIVE_ERROR(50, "1", 14),
    TRACKING_SUCCESS(60, "", 15),
    /**
     * Within each tracking group the error types follow success by 1, 2 and 3 and carry errorCode
     * "1", "2" and "3": here 61, 62 and 63.
     */
    TRACKING_HTTP_ERROR(61, "1", 16),
    TRACKING_TIMEOUT(62, "2", 17),
    TRACKING_PARAM_ERROR(63, "3", 18),
    ADX_TRACKING_SUCCESS(70, "", 19),
    ADX_TRACKING_HTTP_ERROR(71, "1", 20),
    ADX_TRACKING_TIMEOUT(72, "2", 21),
    ADX_TRACKING_PARAM_ERROR(73, "3", 22),
    QXT_TRACKING_SUCCESS(80, "", 23),
    QXT_TRACKING_HTTP_ERROR(81, "1", 24),
    QXT_TRACKING_TIMEOUT(82, "2", 25),
    QXT_TRACKING_PARAM_ERROR(83, "3", 26);

    public final int type;
    public final String errorCode;
    public final int index;

    StatType(int type, String errorCode, int index) {
        this.type = type;
        this.errorCode = errorCode;
        this.index = index;
    }
}
