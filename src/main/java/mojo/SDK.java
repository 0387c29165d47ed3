package mojo;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Calls whose form depends on the Android version. MainActivity loads SDK33 on API 33 and up and
 * SDK31 below it, by name.
 */
public abstract class SDK
{
   public static int apiLevel;
   public static SDK instance;

   public abstract void relaxStrictMode(Activity activity);

   public abstract void applyWindowFlags(Window window, WindowManager.LayoutParams attributes);

   public abstract void setImmersive(View view, boolean immersive);

   public abstract void setGestureExclusionRects(View view, int left, int top, int right, int bottom);
}
