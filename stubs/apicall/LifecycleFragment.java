// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package apicall;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import tasks.OnStopListener;

/** Per-activity holder of lifecycle callbacks; stop listeners run when the activity stops. */
public final class LifecycleFragment implements Application.ActivityLifecycleCallbacks {
   private static final Map<Activity, LifecycleFragment> fragments = new WeakHashMap<>();
   private final Map<String, Object> callbacks = new HashMap<>();

   public static synchronized LifecycleFragment forActivity(Activity activity) {
      LifecycleFragment fragment = fragments.get(activity);
      if (fragment == null) {
         fragment = new LifecycleFragment();
         fragments.put(activity, fragment);
         activity.getApplication().registerActivityLifecycleCallbacks(fragment);
      }
      return fragment;
   }

   public final synchronized Object getCallbackOrNull(Class type, String name) {
      return type.cast(this.callbacks.get(name));
   }

   public final synchronized void addCallback(String name, Object callback) {
      this.callbacks.put(name, callback);
   }

   @Override
   public void onActivityStopped(Activity activity) {
      Object callback;
      synchronized (this) {
         if (fragments.get(activity) != this) {
            return;
         }
         callback = this.callbacks.get("TaskOnStopCallback");
      }
      if (callback instanceof OnStopListener) {
         ((OnStopListener) callback).onStop();
      }
   }

   @Override
   public void onActivityCreated(Activity activity, Bundle state) {
   }

   @Override
   public void onActivityStarted(Activity activity) {
   }

   @Override
   public void onActivityResumed(Activity activity) {
   }

   @Override
   public void onActivityPaused(Activity activity) {
   }

   @Override
   public void onActivitySaveInstanceState(Activity activity, Bundle state) {
   }

   @Override
   public void onActivityDestroyed(Activity activity) {
   }
}
