// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package client;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/** The sign-in API client: calls queued on it run against the sign-in service. */
public final class ApiClient {
   public final CallQueue callQueue;

   public ApiClient(Context context, GoogleSignInOptions options) {
      this.callQueue = new CallQueue(new signin.SignInClient(context, options));
   }
}
