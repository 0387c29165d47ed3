// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package signin;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

/** The saved sign-in (account and options) in the app's preferences. */
public final class AccountStorage {
   private static final ReentrantLock LOCK = new ReentrantLock();
   public final ReentrantLock lock = LOCK;
   public final SharedPreferences prefs;

   private AccountStorage(Context context) {
      this.prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
   }

   /** Storage over the app's preferences; all instances share one lock. */
   public static AccountStorage getInstance(Context context) {
      // Builds a new instance on every call, unlike Play services, which keeps one shared
      // instance; the static lock still serializes access across instances.
      return new AccountStorage(context);
   }

   public final GoogleSignInAccount getSavedAccount() {
      this.lock.lock();
      try {
         String id = this.prefs.getString("accountId", null);
         if (id == null) {
            return null;
         }
         return new GoogleSignInAccount(id, this.prefs.getString("displayName", null), this.prefs.getLong("expiry", 0L));
      } finally {
         this.lock.unlock();
      }
   }

   public final GoogleSignInOptions getSavedOptions() {
      this.lock.lock();
      try {
         if (!this.prefs.contains("scopes")) {
            return null;
         }
         ArrayList<Scope> scopes = new ArrayList<>();
         for (String uri : this.prefs.getStringSet("scopes", new HashSet<>())) {
            scopes.add(new Scope(1, uri));
         }
         String accountName = this.prefs.getString("accountName", null);
         Account account = accountName == null ? null : new Account(accountName, this.prefs.getString("accountType", null));
         return new GoogleSignInOptions(3, scopes, account, this.prefs.getBoolean("idToken", false), false, false, this.prefs.getString("serverClientId", null), null, new HashMap(), null);
      } finally {
         this.lock.unlock();
      }
   }

   public final void save(GoogleSignInAccount account, GoogleSignInOptions options) {
      this.lock.lock();
      try {
         // Stores a few fields flat under fixed keys, unlike Play services, which keeps the
         // account and options as JSON keyed by account id.
         this.prefs.edit()
               .putString("accountId", account.id)
               .putString("displayName", account.displayName)
               .putLong("expiry", account.h)
               .putStringSet("scopes", new HashSet<>(options.scopeUris()))
               .putString("accountName", options.c == null ? null : options.c.name)
               .putString("accountType", options.c == null ? null : options.c.type)
               .putBoolean("idToken", options.d)
               .putString("serverClientId", options.g)
               .apply();
      } finally {
         this.lock.unlock();
      }
   }
}
