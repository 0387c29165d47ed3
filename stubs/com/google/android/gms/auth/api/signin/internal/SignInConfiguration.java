// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package com.google.android.gms.auth.api.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/** The calling package and the options of an interactive sign-in. */
public final class SignInConfiguration implements Parcelable {
   public static final Parcelable.Creator<SignInConfiguration> CREATOR = new Parcelable.Creator<SignInConfiguration>() {
      @Override
      public SignInConfiguration createFromParcel(Parcel in) {
         return new SignInConfiguration(in.readString(), GoogleSignInOptions.CREATOR.createFromParcel(in));
      }

      @Override
      public SignInConfiguration[] newArray(int size) {
         return new SignInConfiguration[size];
      }
   };
   public final String packageName;
   public final GoogleSignInOptions options;

   public SignInConfiguration(String packageName, GoogleSignInOptions options) {
      this.packageName = packageName;
      this.options = options;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(this.packageName);
      this.options.writeToParcel(out, flags);
   }
}
