// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import signin.AccountStorage;
import signin.SignInCache;

/**
 * The interactive sign-in screen: one button signs in the device's one local player (the sign-in
 * is valid for a day); leaving without it cancels (status 12501). The result goes back to the
 * caller as "googleSignInAccount" and "googleSignInStatus".
 */
public final class SignInHubActivity extends Activity {
   public static final String PLAYER_ID = "local-player";

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent cancelled = new Intent();
      cancelled.putExtra("googleSignInStatus", new Status(12501, "Sign in cancelled"));
      setResult(RESULT_CANCELED, cancelled);
      Button button = new Button(this);
      button.setText("Sign in as local player");
      button.setOnClickListener(view -> signIn());
      setContentView(button);
   }

   /** Signs in the local player, saves the sign-in and returns it to the caller. */
   public final void signIn() {
      Bundle extra = getIntent().getBundleExtra("config");
      extra.setClassLoader(SignInConfiguration.class.getClassLoader());
      SignInConfiguration config = extra.getParcelable("config");
      GoogleSignInAccount account = new GoogleSignInAccount(PLAYER_ID, "Player", System.currentTimeMillis() / 1000L + 86400L);
      AccountStorage.getInstance(this).save(account, config.options);
      SignInCache cache = SignInCache.getInstance(this);
      synchronized (cache) {
         cache.account = account;
         cache.signInOptions = config.options;
      }
      Intent result = new Intent();
      result.putExtra("googleSignInAccount", account);
      result.putExtra("googleSignInStatus", Status.f);
      setResult(RESULT_OK, result);
      finish();
   }
}
