/*
 * Each constant carries the integer code that getValue returns; ClickHandler returns that code
 * after acting on a click.
 */
package unnamed;

/**
 * What a click on an ad does; the value is the ad's "clickThroughType" code.
 */
public enum ClickThroughType {
    UNKNOWN(-1),
    DEFAULT(1),
    DIRECT_DOWNLOAD(11),
    DEEPLINK(14),
    REGISTRATION(67);

    private final int value;

    ClickThroughType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
