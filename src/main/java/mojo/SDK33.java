/*
 * Hides or shows the system bars through the view's insets controller, and falls back to the older
 * flag-based path when the view has no controller.
 */
package mojo;

import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * API 33 and up: system bars through WindowInsetsController.
 */
public final class SDK33 extends SDK31
{
   @Override
   public void setImmersive(final View view, final boolean immersive)
   {
      final WindowInsetsController controller = view.getWindowInsetsController();
      if (controller == null)
      {
         super.setImmersive(view, immersive);
         return;
      }
      if (immersive)
      {
         // A swipe shows the bars only briefly, and then they hide again.
         controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
         controller.hide(WindowInsets.Type.systemBars());
      }
      else
      {
         controller.show(WindowInsets.Type.systemBars());
      }
   }
}
