// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import api.ApiResult;

/** A sign-in result: the account (null on failure) and the status. */
public final class StatusResult implements ApiResult {
   public final GoogleSignInAccount account;
   public final Status status;

   public StatusResult(GoogleSignInAccount account, Status status) {
      this.account = account;
      this.status = status;
   }
}
