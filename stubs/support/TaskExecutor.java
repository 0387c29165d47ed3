// Stand-in for the Google Play services Tasks API (names as the app uses them).
package support;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** Executor that posts to the main thread. */
public final class TaskExecutor implements Executor {
   private final Handler handler = new Handler(Looper.getMainLooper());

   @Override
   public void execute(Runnable command) {
      this.handler.post(command);
   }
}
