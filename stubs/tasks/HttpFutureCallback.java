// Stand-in for the Google Play services Tasks API (names as the app uses them).
package tasks;

import java.util.concurrent.Executor;

/** A completion listener queued on a task, run on its executor once the task completes. */
public final class HttpFutureCallback {
   private final Executor executor;
   private OnCompleteListener listener;

   public HttpFutureCallback(Executor executor, OnCompleteListener listener) {
      this.executor = executor;
      this.listener = listener;
   }

   public final void run(HttpFuture task) {
      this.executor.execute(() -> {
         OnCompleteListener current;
         synchronized (this) {
            current = this.listener;
         }
         if (current != null) {
            current.onSignInComplete(task);
         }
      });
   }

   /** Drops the listener, so it is not called any more. */
   public final synchronized void cancel() {
      this.listener = null;
   }
}
