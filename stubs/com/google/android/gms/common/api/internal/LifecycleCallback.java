// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package com.google.android.gms.common.api.internal;

import android.app.Activity;

import apicall.LifecycleFragment;

public class LifecycleCallback {
   public static LifecycleFragment b(Activity activity) {
      return LifecycleFragment.forActivity(activity);
   }
}
