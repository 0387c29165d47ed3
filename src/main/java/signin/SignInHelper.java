/*
 * Static helpers for starting and ending a sign-in. getSignInIntent builds an explicit intent for
 * SignInHubActivity in the caller's own package, carrying the options. signOut drops the cached
 * account and then signals ApiManager.
 */
package signin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import client.ApiManager;
import client.CallbackRegistry;

import java.util.Iterator;
import java.util.Set;

public abstract class SignInHelper {
    public static final androidx.activity.result.c_2 logger = new androidx.activity.result.c_2(
            "GoogleSignInCommon");

    public static Intent getSignInIntent(Context context, GoogleSignInOptions signInOptions) {
        logger.a("getSignInIntent()", new Object[0]);
        // The configuration pairs the app's package name with the options; it is placed in a
        // Bundle stored under the extra key "config", so the receiver has to unwrap both levels.
        SignInConfiguration configuration = new SignInConfiguration(context.getPackageName(), signInOptions);
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        intent.setPackage(context.getPackageName());
        intent.setClass(context, SignInHubActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("config", configuration);
        intent.putExtra("config", bundle);
        return intent;
    }

    public static void signOut(Context context) {
        SignInCache cache = SignInCache.getInstance(context);
        // Clears the stored preferences and the cached account before anything else.
        cache.clearStorage();
        Set registries = CallbackRegistry.instances;
        synchronized (registries) {
        }
        Iterator iterator = registries.iterator();
        if (iterator.hasNext()) {
            ((CallbackRegistry) iterator.next()).getClass();
            throw new UnsupportedOperationException();
        }
        // When an ApiManager exists, its counter is bumped and message 10 is put at the front of
        // its handler queue, all under ApiManager.lock; when there is none, nothing more happens.
        synchronized (ApiManager.lock) {
            ApiManager apiManager = ApiManager.instance;
            if (apiManager != null) {
                apiManager.counter.incrementAndGet();
                Handler handler = apiManager.handler;
                handler.sendMessageAtFrontOfQueue(handler.obtainMessage(10));
            }
        }
    }
}
