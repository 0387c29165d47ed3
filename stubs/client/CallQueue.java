// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package client;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import signin.SignInPendingResult;

/** Runs each call against the connected client; a failed call reports an internal error. */
public final class CallQueue {
   private final signin.SignInClient client;

   public CallQueue(signin.SignInClient client) {
      this.client = client;
   }

   public final void enqueueCall(int kind, SignInPendingResult call) {
      try {
         call.execute(this.client);
      } catch (RemoteException | RuntimeException ex) {
         call.failWith(new Status(8, ex.getMessage()));
      }
   }
}
