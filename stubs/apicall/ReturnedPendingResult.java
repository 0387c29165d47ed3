// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package apicall;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import api.ApiResult;
import client.ApiClient;
import signin.StatusResult;

/** A pending result that the caller completes itself. */
public final class ReturnedPendingResult extends BasePendingResult {
   public ReturnedPendingResult(ApiClient client, int kind) {
      super(client);
   }

   @Override
   public ApiResult r0(Status status) {
      return new StatusResult(null, status);
   }
}
