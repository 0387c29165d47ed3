/*
 * Removes the splash screen view when the animator it listens to ends, the last step of the exit
 * slide.
 */
package mojo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.window.SplashScreenView;

public final class SplashRemover extends AnimatorListenerAdapter
{
   public final SplashScreenView view;

   public SplashRemover(final SplashScreenView view)
   {
      this.view = view;
   }

   @Override
   public final void onAnimationEnd(final Animator animation)
   {
      view.remove();
   }
}
