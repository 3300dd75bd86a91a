/*
 * Listener contract for one ad's video playback, where each callback names the AdItem concerned;
 * implementers must supply all twelve methods because none has a default.
 */
package unnamed;

/**
 * Hears an ad's video playback. Positions and durations are in milliseconds.
 */
interface VideoCallback {
    void onLoad(AdItem ad);

    void onStart(AdItem ad);

    void onProgress(AdItem ad, long progress, long duration);

    void onPaused(AdItem ad);

    void onContinuePlay(AdItem ad);

    void onResume(AdItem ad);

    void onSeek(AdItem ad, int seek);

    void onComplete(AdItem ad);

    void onError(AdItem ad, int what, int extra);

    void onStop(AdItem ad, long progress, long duration);

    void onDestroy(AdItem ad);

    void onVolumeChanged(AdItem ad, float ratio);
}
