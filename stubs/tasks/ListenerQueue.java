// Stand-in for the Google Play services Tasks API (names as the app uses them).
package tasks;

import java.util.ArrayDeque;

/** Listeners waiting on a task; flush runs them once the task is complete. */
public final class ListenerQueue {
   private final ArrayDeque<HttpFutureCallback> queue = new ArrayDeque<>();

   public final synchronized void enqueue(HttpFutureCallback callback) {
      this.queue.add(callback);
   }

   public final void flush(HttpFuture task) {
      while (true) {
         HttpFutureCallback next;
         synchronized (this) {
            next = this.queue.poll();
         }
         if (next == null) {
            return;
         }
         next.run(task);
      }
   }
}
