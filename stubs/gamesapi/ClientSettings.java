// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package gamesapi;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/** The account a games client acts for. */
public final class ClientSettings {
   public final GoogleSignInAccount account;

   public ClientSettings(GoogleSignInAccount account) {
      this.account = account;
   }
}
