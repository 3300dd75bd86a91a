package unnamed;

/**
 * Keys of an AdItem's extras.
 */
public enum ExtraKey {
    /**
     * The ClickArea of the last reported click.
     */
    KEY_CLICK_AREA
}
