package ui;

import android.app.AlertDialog;

/**
 * Runnable posted to the UI thread that builds and shows a dialog from its builder.
 */
public final class DialogTask implements Runnable
{
   public final int kind;
   private final AlertDialog.Builder builder;

   public DialogTask(final int kind, final AlertDialog.Builder builder)
   {
      this.kind = kind;
      this.builder = builder;
   }

   @Override
   public void run()
   {
      builder.create().show();
   }
}
