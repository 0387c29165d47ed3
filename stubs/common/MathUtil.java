// Stand-in for Play Billing / Play Core statics that R8 gathered here (names as the app uses them).
package common;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.h_2;

public final class MathUtil {
   /** The in-app review manager; c is its Handler. */
   public static final h_2 reviewManager = new h_2(new Handler(Looper.getMainLooper()));

   /** A billing lifecycle log event of the given type (12 is the end of a connection). */
   public static Object createEvent(int type) {
      return "billing event " + type;
   }
}
