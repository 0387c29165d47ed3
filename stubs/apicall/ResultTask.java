// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package apicall;

import com.google.android.gms.common.api.internal.BasePendingResult;

import client.ResultForwarder;

/** Wraps a pending result so its outcome can feed a task. */
public final class ResultTask {
   public final BasePendingResult pending;

   public ResultTask(BasePendingResult pending) {
      this.pending = pending;
   }

   public final void addStatusListener(ResultForwarder forwarder) {
      this.pending.addForwarder(forwarder);
   }
}
