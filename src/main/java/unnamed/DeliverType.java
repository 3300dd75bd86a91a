/*
 * Lists the delivery kinds; their ordinals (0, 1, 2) are not the numeric codes.
 */
package unnamed;

/**
 * How an ad is delivered: "deliverType" 2 is TrueView, 6 a skippable pre-roll.
 */
public enum DeliverType {
    DELIVER_UNSUPPORTED,
    DELIVER_TRUEVIEW,
    DELIVER_SKIPPABLE_PRE_ROLL
}
