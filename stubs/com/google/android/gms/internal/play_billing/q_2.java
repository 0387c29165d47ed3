// Stand-in for Google Play Billing Library internals (obfuscated name kept as the app calls it).
package com.google.android.gms.internal.play_billing;

import android.os.Bundle;
import android.util.Log;

/** Billing helper: response codes and messages out of bundles, and logging. */
public final class q_2 {
   /** The bundle's response code; a missing bundle is an error (6). */
   public static int a(Bundle bundle, String tag) {
      if (bundle == null) {
         e(tag, "Unexpected null bundle received!");
         return 6;
      }
      Object code = bundle.get("RESPONSE_CODE");
      return code instanceof Integer ? (Integer) code : 0;
   }

   public static String c(Bundle bundle, String tag) {
      if (bundle == null) {
         return "";
      }
      Object message = bundle.get("DEBUG_MESSAGE");
      return message == null ? "" : message.toString();
   }

   public static void d(String tag, String message) {
      Log.v(tag, message);
   }

   public static void e(String tag, String message) {
      Log.w(tag, message);
   }

   public static void f(String tag, String message, Throwable error) {
      Log.w(tag, message, error);
   }
}
