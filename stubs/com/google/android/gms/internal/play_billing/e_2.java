// Stand-in for Google Play Billing Library internals (obfuscated name kept as the app calls it).
package com.google.android.gms.internal.play_billing;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;

/** Immutable list. */
public final class e_2 extends AbstractList {
   private final Object[] items;

   private e_2(Object[] items) {
      this.items = items;
   }

   public static e_2 i(Collection items) {
      return new e_2(new ArrayList(items).toArray());
   }

   @Override
   public Object get(int index) {
      return this.items[index];
   }

   @Override
   public int size() {
      return this.items.length;
   }
}
