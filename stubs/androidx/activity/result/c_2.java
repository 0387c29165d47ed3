// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package androidx.activity.result;

import android.util.Log;

/** Logger with a tag. */
public final class c_2 {
   private final String tag;

   public c_2(String tag) {
      this.tag = tag;
   }

   public final void a(String message, Object... args) {
      Log.d(this.tag, args.length == 0 ? message : String.format(message, args));
   }
}
