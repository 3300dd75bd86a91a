/*
 * Singleton that turns a slot number and any values into one debug log line under the tag
 * "ssp_feedback". Nothing is stored.
 */
package com.mcto.sspsdk.feedback;

import unnamed.Logger;

/**
 * Records facts about an ad slot for feedback: each record is written to the SDK log.
 */
public final class FeedbackRecorder {
    private static final FeedbackRecorder INSTANCE = new FeedbackRecorder();

    private FeedbackRecorder() {
    }

    public static FeedbackRecorder getInstance() {
        return INSTANCE;
    }

    /**
     * Writes "slot: " and the parts, each as text, separated by spaces.
     */
    public void record(int slot, Object... parts) {
        // For slot 7 with parts "a" and 3 the line is "7: a 3". With no parts it is just "7:", and
        // a null part prints as "null".
        StringBuilder line = new StringBuilder().append(slot).append(':');
        for (Object part : parts) {
            line.append(' ').append(part);
        }
        Logger.d("ssp_feedback", line.toString(), null);
    }
}
