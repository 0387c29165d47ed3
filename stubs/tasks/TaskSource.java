// Stand-in for the Google Play services Tasks API (names as the app uses them).
package tasks;

/** Completes its task. */
public final class TaskSource {
   public final HttpFuture task = new HttpFuture();

   public final void setResult(Object result) {
      this.task.finish(result, null);
   }

   public final void setException(Exception exception) {
      this.task.finish(null, exception);
   }
}
