/*
 * Slides the exiting splash screen view up by its own height over 1000 ms, after a 500 ms delay.
 * TranslationUpdater moves the view on each frame, and SplashRemover detaches it when the
 * animation ends.
 */
package mojo;

import android.animation.ValueAnimator;
import android.window.SplashScreen;
import android.window.SplashScreenView;

public final class SplashExitListener implements SplashScreen.OnExitAnimationListener
{
   public final SDK31 owner;

   public SplashExitListener(final SDK31 owner)
   {
      this.owner = owner;
   }

   @Override
   public final void onSplashScreenExit(final SplashScreenView view)
   {
      owner.getClass();
      final ValueAnimator a = ValueAnimator.ofFloat(0f, -view.getHeight());
      a.setDuration(1000);
      a.setStartDelay(500);
      a.addUpdateListener(new TranslationUpdater(view));
      a.addListener(new SplashRemover(view));
      a.start();
   }
}
