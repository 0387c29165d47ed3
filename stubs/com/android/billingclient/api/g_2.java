// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

import com.google.android.gms.internal.play_billing.e_2;

import java.util.ArrayList;

/** Billing flow parameters. */
public final class g_2 {
   public boolean a;
   public String b;
   public String c;
   public androidx.activity.result.g_2 d;
   public e_2 e;
   public ArrayList f;
   public boolean g;
}
