/*
 * A stateless remote call, shared as INSTANCE, that asks the games service for an Intent with
 * transaction 9005. It completes the TaskSource with that Intent, or fails it through MathUtil on
 * a SecurityException. It also names its extra key.
 */
package app.games.client;

import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.games.internal.zzce;
import com.google.android.gms.internal.games.zza;

import apicall.RemoteCall;
import client.ClientHandle;
import extras.KeyProvider;
import gamesimpl.StoreClient;
import tasks.TaskSource;
import util.MathUtil;

public final class ParentsExtraRequest implements RemoteCall, KeyProvider {
   public static final ParentsExtraRequest INSTANCE = new ParentsExtraRequest();

   @Override
   public String getExtraKey() {
      return "parentsExtraHolder";
   }

   @Override
   public void execute(Object self, Object callback) {
      ClientHandle client = (StoreClient)self;
      TaskSource promise = (TaskSource)callback;

      try {
         Parcel reply = ((zzce)client.getService()).H(zza.o(), 9005);
         Intent result = (Intent)CharConfig.readTyped(reply, Intent.CREATOR);
         // The reply is recycled only after the Intent has been read out of it, because reading a
         // parcel after recycle would use a parcel already handed back.
         reply.recycle();
         promise.setResult(result);
      } catch (SecurityException ex) {
         MathUtil.setSecurityFailure(promise);
      }
   }
}
