package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's ExoPlaybackException (not served by any registry), written from its
 * callers: the failure a renderer reports while handling a message.
 */
public final class ExoPlaybackException extends Exception {
}
