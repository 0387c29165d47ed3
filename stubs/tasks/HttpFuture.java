// Stand-in for the Google Play services Tasks API (names as the app uses them).
package tasks;

/**
 * A task: completes once with a result or an exception. Listeners run on the main thread, also
 * when added after completion.
 */
public final class HttpFuture {
   public final Object lock = new Object();
   public boolean complete;
   public Object result;
   public Exception exception;
   public final ListenerQueue listenerQueue = new ListenerQueue();

   public final void checkNotComplete() {
      if (this.complete) {
         throw new IllegalStateException("Task is already complete");
      }
   }

   public final boolean isComplete() {
      synchronized (this.lock) {
         return this.complete;
      }
   }

   public final boolean isSuccessful() {
      synchronized (this.lock) {
         return this.complete && this.exception == null;
      }
   }

   public final Object getResult() {
      synchronized (this.lock) {
         if (!this.complete) {
            throw new IllegalStateException("Task is not yet complete");
         }
         if (this.exception != null) {
            // A failed task throws IllegalStateException here, unlike Play services, which throws
            // RuntimeExecutionException with the cause.
            throw new IllegalStateException(this.exception);
         }
         return this.result;
      }
   }

   public final Exception getException() {
      synchronized (this.lock) {
         return this.exception;
      }
   }

   /** Runs the queued listeners if the task is complete. */
   public final void notifyListeners() {
      synchronized (this.lock) {
         if (!this.complete) {
            return;
         }
      }
      this.listenerQueue.flush(this);
   }

   final void finish(Object result, Exception exception) {
      synchronized (this.lock) {
         checkNotComplete();
         this.complete = true;
         this.result = result;
         this.exception = exception;
      }
      this.listenerQueue.flush(this);
   }

   private HttpFuture listen(OnCompleteListener listener) {
      this.listenerQueue.enqueue(new HttpFutureCallback(ComponentRegistrar.MAIN_EXECUTOR, listener));
      notifyListeners();
      return this;
   }

   public final HttpFuture addOnSuccessListener(OnSuccessListener listener) {
      return listen(task -> {
         if (task.isSuccessful()) {
            listener.onSuccess(task.getResult());
         }
      });
   }

   public final HttpFuture addOnFailureListener(OnFailureListener listener) {
      return listen(task -> {
         if (!task.isSuccessful()) {
            listener.onFailure(task.getException());
         }
      });
   }

   public final HttpFuture addOnCompleteListener(CompleteListener listener) {
      return listen(listener::onComplete);
   }
}
