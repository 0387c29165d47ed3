// Stand-in for Play Core / in-app review (names as the app uses them).
package review;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import tasks.TaskSource;

/** Completes the review task when the review dialog reports back. */
public final class CallbackReceiver extends ResultReceiver {
   private final TaskSource source;

   public CallbackReceiver(Handler handler, TaskSource source) {
      super(handler);
      this.source = source;
   }

   @Override
   protected void onReceiveResult(int resultCode, Bundle resultData) {
      this.source.setResult(null);
   }
}
