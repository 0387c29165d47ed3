package com.android.billingclient.api;

/**
 * Merged by R8: the game's id/text pair (a, b), the billing library's product builder (a = product
 * id, b = product type) and a log tag holder (a = tag, b = prefix).
 */
public final class o_2 {
   public String a;
   public String b;

   public o_2() {
   }

   public o_2(Object unused) {
   }

   public o_2(String tag, String prefix) {
      this.a = tag;
      this.b = prefix;
   }
}
