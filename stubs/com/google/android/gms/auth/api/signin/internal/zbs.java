// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import signin.AccountStorage;
import signin.SignInCache;
import signin.SignInStub;

/**
 * The sign-in service, answered on this device: 101 silent sign-in (the saved player if one
 * signed in and the sign-in is still valid, else SIGN_IN_REQUIRED), 102 sign-out and 103 revoke
 * (both forget the player).
 */
public final class zbs {
   public final String b = "com.google.android.gms.auth.api.signin.internal.ISignInService";
   private final Context context;

   public zbs(Context context) {
      this.context = context;
   }

   public final void o(Parcel data, int code) {
      data.setDataPosition(0);
      data.enforceInterface(this.b);
      SignInStub callback = (SignInStub) data.readStrongBinder();
      data.recycle();
      AccountStorage storage = AccountStorage.getInstance(this.context);
      if (code == 101) {
         GoogleSignInAccount account = storage.getSavedAccount();
         if (account != null && System.currentTimeMillis() / 1000L < account.h) {
            callback.onSignIn(account, Status.f);
         } else {
            callback.onSignIn(null, new Status(4, "Sign in required"));
         }
      } else {
         SignInCache.getInstance(this.context).clearStorage();
         callback.onStatus(Status.f);
      }
   }
}
