package unnamed;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Renderer;

public final class RendererUtils {
  /**
   * Hands the renderer its volume: the player's audio volume scaled by the volume multiplier (for
   * example while ducking). Declares ExoPlaybackException, so callers must handle renderer failures.
   */
  public static void setRendererVolume(Renderer renderer, float audioVolume, float volume)
      throws ExoPlaybackException {
    renderer.handleMessage(Renderer.MSG_SET_VOLUME, audioVolume * volume);
  }
}
