// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package signin;

import android.content.Context;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbs;

import api.ApiCallback;

/** The connected sign-in client: its service and the options it was built with. */
public final class SignInClient implements ApiCallback {
   public final Parcelable options;
   private final zbs service;

   public SignInClient(Context context, GoogleSignInOptions options) {
      this.options = options;
      this.service = new zbs(context);
   }

   public final zbs getService() {
      return this.service;
   }
}
