package mojo;

import android.app.Activity;
import android.graphics.Rect;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Collections;

/**
 * Up to API 32; the API-specific calls are guarded by SDK.apiLevel.
 */
public class SDK31 extends SDK
{
   /**
    * Lets the UI thread read the app's files, and on API 31 and up slides the system splash
    * screen away once the game has drawn.
    */
   @Override
   public void relaxStrictMode(final Activity activity)
   {
      StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
      StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
      if (apiLevel >= 31)
         activity.getSplashScreen().setOnExitAnimationListener(new SplashExitListener(this));
   }

   @Override
   public void applyWindowFlags(final Window window, final WindowManager.LayoutParams attributes)
   {
      attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
      if (apiLevel >= 28)
         attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
   }

   @Override
   public void setImmersive(final View view, final boolean immersive)
   {
      view.setSystemUiVisibility(immersive
         ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
         : 0);
   }

   /**
    * Keeps system back and home swipes out of the given rectangle (API 29 and up).
    */
   @Override
   public void setGestureExclusionRects(final View view, final int left, final int top, final int right, final int bottom)
   {
      if (apiLevel >= 29)
         view.setSystemGestureExclusionRects(Collections.singletonList(new Rect(left, top, right, bottom)));
   }
}
