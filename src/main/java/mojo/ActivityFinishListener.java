/*
 * Closes the given activity when the dialog it listens to is dismissed, by calling finish on it in
 * onDismiss.
 */
package mojo;

import android.content.DialogInterface;

import net.brinevio.flt.MainActivity;

public final class ActivityFinishListener implements DialogInterface.OnDismissListener {
   public final MainActivity activity;

   public ActivityFinishListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onDismiss(DialogInterface dialog) {
      this.activity.finish();
   }
}
