/*
 * Enumerates ad kinds, each carrying a fixed integer code that getValue returns.
 */
package unnamed;

/**
 * Ad types, with the code that requests and pingbacks carry as "sspadt".
 */
public enum AdType {
    UNKNOW(0),
    ROLL(1),
    REWARD(2),
    SPLASH(3),
    NATIVE(4),
    INNERNATIVEREWARD(5);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
