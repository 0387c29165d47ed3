/*
 * Process-wide holder for the saved sign-in account and options, loaded from AccountStorage once,
 * when the single instance is created. clearStorage wipes the stored preferences and the cached
 * copies together.
 */
package signin;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.concurrent.locks.ReentrantLock;

public final class SignInCache {
    public static SignInCache instance;
    public final AccountStorage storage;
    public GoogleSignInAccount account;
    public GoogleSignInOptions signInOptions;

    public SignInCache(Context context) {
        AccountStorage accountStorage = AccountStorage.getInstance(context);
        this.storage = accountStorage;
        this.account = accountStorage.getSavedAccount();
        this.signInOptions = accountStorage.getSavedOptions();
    }

    public static synchronized SignInCache getInstance(Context context) {
        SignInCache result;
        synchronized (SignInCache.class) {
            // Built from the application context, so the cached instance does not keep the
            // caller's own context.
            Context appContext = context.getApplicationContext();
            result = instance;
            if (result == null) {
                result = new SignInCache(appContext);
                instance = result;
            }
        }
        return result;
    }

    public final synchronized void clearStorage() {
        AccountStorage accountStorage = this.storage;
        ReentrantLock reentrantLock = accountStorage.lock;
        reentrantLock.lock();
        // If clearing the preferences throws, the lock is still released and the cached account
        // and options keep their values.
        try {
            accountStorage.prefs.edit().clear().apply();
            reentrantLock.unlock();
            this.account = null;
            this.signInOptions = null;
        } catch (Throwable th) {
            reentrantLock.unlock();
            throw th;
        }
    }
}
