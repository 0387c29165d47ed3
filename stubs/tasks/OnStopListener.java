// Stand-in for the Google Play services Tasks API (names as the app uses them).
package tasks;

import apicall.LifecycleFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Cancels the task listeners tied to an activity when that activity stops. */
public final class OnStopListener {
   public final List<WeakReference> callbacks = new ArrayList<>();

   public OnStopListener(LifecycleFragment fragment) {
      fragment.addCallback("TaskOnStopCallback", this);
   }

   public final void onStop() {
      synchronized (this.callbacks) {
         for (WeakReference reference : this.callbacks) {
            HttpFutureCallback callback = (HttpFutureCallback) reference.get();
            if (callback != null) {
               callback.cancel();
            }
         }
         this.callbacks.clear();
      }
   }
}
