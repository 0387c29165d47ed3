// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package availability;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/** Play services availability: the stand-in services are always present. */
public final class PlayServicesAvailability {
   public static final PlayServicesAvailability INSTANCE = new PlayServicesAvailability();

   public final int isAvailable(Context context, int minVersion) {
      return 0;
   }

   public final Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener onCancel) {
      return null;
   }
}
