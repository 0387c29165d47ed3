// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package signin;

import android.os.Binder;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

/** The callback the sign-in service answers: kind 0 a sign-in, 1 and 2 a sign-out or revoke. */
public final class SignInStub extends Binder {
   private final int kind;
   private final SignInPendingResult pending;

   public SignInStub(int kind, SignInPendingResult pending) {
      this.kind = kind;
      this.pending = pending;
   }

   public final void onSignIn(GoogleSignInAccount account, Status status) {
      if (status.b > 0) {
         this.pending.failWith(status);
      } else {
         this.pending.u0(new StatusResult(account, status));
      }
   }

   public final void onStatus(Status status) {
      if (status.b > 0) {
         this.pending.failWith(status);
      } else {
         this.pending.u0(status);
      }
   }
}
