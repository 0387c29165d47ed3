// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sign-in options: scopes b, account c, ID token d, forced refresh code e, server auth code f,
 * server client id g, hosted domain h, extensions i, log session id j.
 */
public final class GoogleSignInOptions implements Parcelable {
   public static final Scope m = new Scope(1, "openid");
   public static final Scope n = new Scope(1, "https://www.googleapis.com/auth/games");
   public static final Scope o = new Scope(1, "https://www.googleapis.com/auth/games_lite");
   /** The default options for Games sign-in. */
   public static final GoogleSignInOptions l = new GoogleSignInOptions(3, new ArrayList<>(java.util.Collections.singletonList(o)), null, false, false, false, null, null, new HashMap(), null);
   public static final Parcelable.Creator<GoogleSignInOptions> CREATOR = new Parcelable.Creator<GoogleSignInOptions>() {
      @Override
      public GoogleSignInOptions createFromParcel(Parcel in) {
         int version = in.readInt();
         ArrayList<Scope> scopes = new ArrayList<>();
         for (String uri : in.createStringArrayList()) {
            scopes.add(new Scope(1, uri));
         }
         String accountName = in.readString();
         Account account = accountName == null ? null : new Account(accountName, in.readString());
         boolean idToken = in.readInt() != 0;
         boolean forceCode = in.readInt() != 0;
         boolean serverAuthCode = in.readInt() != 0;
         // Extensions do not survive a parcel in this stub: writeToParcel writes none, and this
         // rebuild always passes an empty map. Play services keeps the options' extensions across
         // a parcel.
         return new GoogleSignInOptions(version, scopes, account, idToken, forceCode, serverAuthCode, in.readString(), in.readString(), new HashMap(), in.readString());
      }

      @Override
      public GoogleSignInOptions[] newArray(int size) {
         return new GoogleSignInOptions[size];
      }
   };
   public final int a;
   public final ArrayList<Scope> b;
   public final Account c;
   public final boolean d;
   public final boolean e;
   public final boolean f;
   public final String g;
   public final String h;
   public final ArrayList i;
   public final String j;

   public GoogleSignInOptions(int version, ArrayList scopes, Account account, boolean idTokenRequested, boolean forceCodeForRefreshToken, boolean serverAuthCodeRequested, String serverClientId, String hostedDomain, HashMap extensions, String logSessionId) {
      this.a = version;
      this.b = scopes;
      this.c = account;
      this.d = idTokenRequested;
      this.e = forceCodeForRefreshToken;
      this.f = serverAuthCodeRequested;
      this.g = serverClientId;
      this.h = hostedDomain;
      this.i = new ArrayList(extensions.values());
      this.j = logSessionId;
   }

   /** The extensions by type; the stand-in has none. */
   public static HashMap m0(ArrayList extensions) {
      HashMap byType = new HashMap();
      for (Object extension : extensions) {
         byType.put(extension.getClass().getName(), extension);
      }
      return byType;
   }

   public final ArrayList<String> scopeUris() {
      ArrayList<String> uris = new ArrayList<>();
      for (Scope scope : this.b) {
         uris.add(scope.b);
      }
      return uris;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeInt(this.a);
      out.writeStringList(scopeUris());
      out.writeString(this.c == null ? null : this.c.name);
      if (this.c != null) {
         out.writeString(this.c.type);
      }
      out.writeInt(this.d ? 1 : 0);
      out.writeInt(this.e ? 1 : 0);
      out.writeInt(this.f ? 1 : 0);
      out.writeString(this.g);
      out.writeString(this.h);
      out.writeString(this.j);
   }
}
