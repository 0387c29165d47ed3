// Stand-in for Play Core / in-app review (names as the app uses them).
package review;

import android.app.PendingIntent;

/** A review flow: skip the dialog, or show it through the confirmation intent. */
public final class ConfirmationInfo {
   public final boolean skipDialog;
   public final PendingIntent confirmationIntent;

   public ConfirmationInfo(boolean skipDialog, PendingIntent confirmationIntent) {
      this.skipDialog = skipDialog;
      this.confirmationIntent = confirmationIntent;
   }
}
