// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package gamesapi;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import support.ApiKey;

public final class ApiConstants {
   public static final ApiKey API = new ApiKey("Games.API");

   public static ClientSettings clientFor(GoogleSignInAccount account) {
      return new ClientSettings(account);
   }
}
