// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package com.google.android.gms.common.api;

/** An OAuth scope, equal by its URI. */
public final class Scope {
   public final String b;

   public Scope(int version, String uri) {
      this.b = uri;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof Scope && this.b.equals(((Scope) other).b);
   }

   @Override
   public int hashCode() {
      return this.b.hashCode();
   }
}
