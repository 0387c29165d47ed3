/*
 * Applies each animated float from the splash exit animator to the splash view's vertical
 * translation, moving it one frame at a time.
 */
package mojo;

import android.animation.ValueAnimator;
import android.window.SplashScreenView;

public final class TranslationUpdater implements ValueAnimator.AnimatorUpdateListener
{
   public final SplashScreenView view;

   public TranslationUpdater(final SplashScreenView view)
   {
      this.view = view;
   }

   @Override
   public final void onAnimationUpdate(final ValueAnimator anim)
   {
      final float t = (Float)anim.getAnimatedValue();
      view.setTranslationY(t);
   }
}
