// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package support;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/** What a client connects with: its account. */
public final class ResourceLoader {
   public final GoogleSignInAccount account;

   public ResourceLoader(GoogleSignInAccount account) {
      this.account = account;
   }
}
