/*
 * Asks the given ShortcutManager whether pinned shortcut requests are supported.
 */
package unnamed;

import android.content.pm.ShortcutManager;

public final class ShortcutUtils {
  public static boolean isPinShortcutSupported(ShortcutManager shortcutManager) {
    return shortcutManager.isRequestPinShortcutSupported();
  }
}
