package com.android.billingclient.api;

/**
 * Merged by R8: the billing library's request parameters (acknowledge 1, consume 3, purchase
 * history 4; b holds the purchase token or the product type) and the game's story message text b.
 */
public final class a_2 {
   public int kind;
   public String b;

   public a_2() {
   }

   public a_2(int kind) {
      this.kind = kind;
   }

   public a_2(a_2 builder) {
      this.kind = builder.kind;
      this.b = builder.b;
   }

   public final String a() {
      return this.b;
   }
}
