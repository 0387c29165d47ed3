// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package app.store;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.internal.zzce;

import gamesimpl.StoreClient;

/** The games client connected for one account. */
public final class Holder extends StoreClient {
   private final zzce service;

   public Holder(Context context, GoogleSignInAccount account) {
      this.service = new zzce(context, account);
   }

   @Override
   public final Object getService() {
      return this.service;
   }
}
