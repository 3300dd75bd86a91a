package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's Renderer (not served by any registry), written from its callers:
 * only the message a renderer is handed and the volume message type.
 */
public interface Renderer {
    /** Message type of the volume; its payload is a Float from 0 to 1. */
    int MSG_SET_VOLUME = 2;

    /**
     * Handles a message sent to the renderer by the player.
     */
    void handleMessage(int messageType, Object payload) throws ExoPlaybackException;
}
