package unnamed;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Renderer;

public final class RendererUtils {
  /**
   * Declares ExoPlaybackException, so callers must handle renderer failures.
   */
  public static void setRendererVolume(Renderer renderer, float audioVolume, float volume)
      throws ExoPlaybackException {}
}
