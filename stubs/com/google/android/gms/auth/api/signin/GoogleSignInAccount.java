// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package com.google.android.gms.auth.api.signin;

import android.os.Parcel;
import android.os.Parcelable;

/** A signed-in player: id, display name, and the sign-in's expiry h in epoch seconds. */
public final class GoogleSignInAccount implements Parcelable {
   public static final Parcelable.Creator<GoogleSignInAccount> CREATOR = new Parcelable.Creator<GoogleSignInAccount>() {
      @Override
      public GoogleSignInAccount createFromParcel(Parcel in) {
         return new GoogleSignInAccount(in.readString(), in.readString(), in.readLong());
      }

      @Override
      public GoogleSignInAccount[] newArray(int size) {
         return new GoogleSignInAccount[size];
      }
   };
   public final String id;
   public final String displayName;
   public final long h;

   public GoogleSignInAccount(String id, String displayName, long expirySeconds) {
      this.id = id;
      this.displayName = displayName;
      this.h = expirySeconds;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(this.id);
      out.writeString(this.displayName);
      out.writeLong(this.h);
   }
}
