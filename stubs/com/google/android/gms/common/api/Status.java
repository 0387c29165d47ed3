// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

import api.ApiResult;

/** A call's status: code b (0 or less is success) and a message. */
public final class Status implements ApiResult, Parcelable {
   public static final Status f = new Status(0, null);
   public static final Status h = new Status(8, null);
   public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
      @Override
      public Status createFromParcel(Parcel in) {
         return new Status(in.readInt(), in.readString());
      }

      @Override
      public Status[] newArray(int size) {
         return new Status[size];
      }
   };
   public final int b;
   public final String c;

   public Status(int code, String message) {
      this.b = code;
      this.c = message;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeInt(this.b);
      out.writeString(this.c);
   }
}
