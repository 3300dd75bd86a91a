/*
 * Plays an ad video on a TextureView through a MediaPlayer and a small state machine: IDLE →
 * PREPARING → PLAYING ⇄ PAUSED → ENDED, and back to IDLE only through release. play creates the
 * player and prepares it asynchronously. onPrepared starts playback and posts a progress tick,
 * which reposts itself every 500 ms on the main looper while PLAYING. Visibility, attach/detach
 * and focus changes call pause and continuePlay, which act only in PLAYING and PAUSED respectively
 * and do nothing in other states. The Surface may arrive before or after the player, so both paths
 * attach it.
 */
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

/**
 * The view a native ad's video plays in, through MediaPlayer. It tells its listener it is ready
 * once it is attached and visible, and drives the ad's VideoCallback: load and start when prepared,
 * progress while playing, pause and continue as the view is hidden, detached or loses window focus
 * and comes back, complete, error, and stop when released mid-play. Until a video plays it draws
 * nothing.
 */
class AdVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Hears the view's own life: ready to play, window attach and detach, window focus.
     */
    interface AdVideoViewListener {
        /**
         * Called only when a listener is set, the view is attached to a window and the view is
         * VISIBLE.
         */
        void onVideoViewReady(PlayerConfig playerConfig);

        void onViewAttached();

        void onViewDetached();

        void onWindowFocusChanged(boolean hasFocus);
    }

    /**
     * Delay between progress reports in milliseconds; a 10 s video, for example, gets about 20
     * onProgress calls.
     */
    private static final int PROGRESS_INTERVAL_MS = 500;
    /**
     * state holds one of these values; ENDED is reached on completion or error and blocks further
     * play until release resets it to IDLE.
     */
    private static final int IDLE = 0;
    private static final int PREPARING = 1;
    private static final int PLAYING = 2;
    private static final int PAUSED = 3;
    private static final int ENDED = 4;

    private final PlayerConfig playerConfig;
    /**
     * Bound to the main looper, so progress ticks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdVideoViewListener listener;
    private MediaPlayer player;
    private Surface surface;
    private AdItem item;
    private VideoCallback callback;
    private int state = IDLE;

    /**
     * Reads the position, stores it on the item, reports it with the duration and reschedules
     * itself. A tick that finds the state is no longer PLAYING returns without reposting, which
     * ends the loop even if a stale tick was still queued.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (state != PLAYING) {
                return;
            }
            int position = player.getCurrentPosition();
            item.setProgress(position);
            callback.onProgress(item, position, player.getDuration());
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    AdVideoView(Context context, PlayerConfig playerConfig) {
        super(context);
        this.playerConfig = playerConfig;
        // Registers the view itself, so the surface callbacks below create and release the
        // Surface.
        setSurfaceTextureListener(this);
    }

    void setListener(AdVideoViewListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the view, continuing a paused video and telling the listener the view is ready when
     * it is attached, or hides it and pauses the video.
     */
    void setVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the view's layout space.
        setVisibility(visible ? VISIBLE : INVISIBLE);
        if (visible) {
            // continuePlay acts only in PAUSED, so showing the view before playback has started
            // does not start it.
            continuePlay();
            notifyReady();
        } else {
            pause();
        }
    }

    /**
     * Plays the ad's video (H265 first) and reports it to the callback. Ignored while a video is
     * already loaded; release() ends it.
     */
    void play(AdItem ad, VideoCallback videoCallback) {
        // Only IDLE accepts a new video. While PREPARING, PLAYING, PAUSED or ENDED the call is
        // ignored, so release must come first to play another video.
        if (state != IDLE) {
            return;
        }
        item = ad;
        callback = videoCallback;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // If the texture is not available yet, onSurfaceTextureAvailable attaches the surface
        // later.
        if (surface != null) {
            player.setSurface(surface);
        }
        // Set before prepareAsync, so a repeated play during preparation is ignored.
        state = PREPARING;
        try {
            player.setDataSource(ad.getVideoUrl());
            player.prepareAsync();
        } catch (Exception e) {
            Logger.error("ssp_video", "play: ", e);
            // A failure in setDataSource or prepareAsync goes through onError, so the callback
            // hears onError and the state becomes ENDED, just as for a player error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Frees the player; a video stopped before its end is reported as stopped.
     */
    void release() {
        // Removing ticks first keeps a pending tick from touching the player after it is released.
        handler.removeCallbacks(progressTick);
        if (player == null) {
            return;
        }
        // Only a video that started and has not ended or failed is reported as stopped; PREPARING
        // and ENDED release silently.
        if (state == PLAYING || state == PAUSED) {
            callback.onStop(item, player.getCurrentPosition(), player.getDuration());
        }
        player.release();
        player = null;
        // Resetting to IDLE lets play accept a new video.
        state = IDLE;
    }

    private void pause() {
        if (state == PLAYING) {
            player.pause();
            state = PAUSED;
            // Progress reporting stops while paused and restarts in continuePlay.
            handler.removeCallbacks(progressTick);
            callback.onPaused(item);
        }
    }

    private void continuePlay() {
        if (state == PAUSED) {
            player.start();
            state = PLAYING;
            callback.onContinuePlay(item);
            // Uses post rather than postDelayed, so the first progress report after continuing
            // comes at once.
            handler.post(progressTick);
        }
    }

    private void notifyReady() {
        // isAttachedToWindow is checked because setVisible may run before the view is in a window;
        // onAttachedToWindow calls this again once it is.
        if (listener != null && isAttachedToWindow() && getVisibility() == VISIBLE) {
            listener.onVideoViewReady(playerConfig);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // onLoad comes before onStart, and both follow the asynchronous preparation.
        callback.onLoad(item);
        mp.start();
        state = PLAYING;
        callback.onStart(item);
        handler.post(progressTick);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = ENDED;
        handler.removeCallbacks(progressTick);
        // Progress is set to the full duration, so the item records the video as played to its
        // end.
        item.setProgress(mp.getDuration());
        callback.onComplete(item);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = ENDED;
        handler.removeCallbacks(progressTick);
        callback.onError(item, what, extra);
        // Returning true tells MediaPlayer the error is handled, so the completion listener is not
        // called afterwards.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            listener.onViewAttached();
        }
        // Resumes a video paused by an earlier detach; in other states nothing happens.
        continuePlay();
        notifyReady();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pauses before the listener hears of the detach and before super runs, while the player
        // is still in use.
        pause();
        if (listener != null) {
            listener.onViewDetached();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus pauses and regaining it continues; the listener is told only after
        // the player has acted.
        if (hasWindowFocus) {
            continuePlay();
        } else {
            pause();
        }
        if (listener != null) {
            listener.onWindowFocusChanged(hasWindowFocus);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Kept so that a player created later in play can be given this surface.
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) {
            player.setSurface(null);
        }
        // The Surface wrapper is released here and a new one is made if the texture becomes
        // available again; returning true lets the view release the texture.
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
