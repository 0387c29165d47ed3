package com.android.billingclient.api;

/**
 * Merged by R8: the billing library's result (b = response code, 0 is OK) and the game's
 * interned tag (name, and b as its run counter).
 */
public final class h_2 {
   public int b;
   public String name;

   public h_2(int kind) {
   }
}
