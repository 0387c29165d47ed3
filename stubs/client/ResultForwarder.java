// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package client;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import apicall.ResultTask;
import callbacks.ResultCallback;
import tasks.TaskSource;

/** Completes the task from the pending result: converted on success, an exception on failure. */
public final class ResultForwarder {
   private final TaskSource source;
   private final ResultCallback converter;

   public ResultForwarder(ResultTask task, TaskSource source, ResultCallback converter) {
      this.source = source;
      this.converter = converter;
   }

   public final void onResult(Object result) {
      Status status = BasePendingResult.statusOf(result);
      if (status.b <= 0) {
         this.source.setResult(this.converter == null ? null : this.converter.convert(result));
      } else {
         this.source.setException(new Exception("Status " + status.b + (status.c == null ? "" : ": " + status.c)));
      }
   }
}
