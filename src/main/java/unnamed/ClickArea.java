/*
 * Enumerates click regions of a native ad, each with a fixed integer code that getValue returns
 * for pingbacks.
 */
package unnamed;

/**
 * Where on a native ad a click landed; the value goes into the click pingback as "cla".
 */
public enum ClickArea {
    GRAPHIC(1),
    BUTTON(2),
    DIRECT_ACTION_BTN(3),
    NEGATIVE(4);

    private final int value;

    ClickArea(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
