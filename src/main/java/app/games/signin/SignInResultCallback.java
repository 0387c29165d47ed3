/*
 * Routes task outcomes back into GamesSignInManager by callbackType. A failure is logged, ignored
 * or turned into onSignInFailed. A success either merges achievement rows into the owner and marks
 * it connected, or starts the returned Intent through GamesSignInManager.startActivity. The
 * sign-in completion passes the account to onSignedIn, or picks an interactive sign-in Intent from
 * the client's mode.
 */
package app.games.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.data.DataHolder;

import achievements.DataRow;
import achievements.LoadedData;
import gamesapi.ResultWrapper;
import googlesignin.SignInClient;
import mojo.GameApp;
import mojo.Platform;
import signin.SignInHelper;
import tasks.HttpFuture;
import tasks.OnCompleteListener;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;

/**
 * One class serves several listeners, and callbackType picks the behaviour. Type 6 merges loaded
 * achievements, 1 and 9 launch the returned Intent, and 7 reports failure. Of the two sign-in
 * completions that GamesSignInManager.run registers, 4 and 5, only 4 acts: one sign-in, one screen.
 */
public final class SignInResultCallback implements OnFailureListener, OnSuccessListener, OnCompleteListener {
   public final int callbackType;
   public final GamesSignInManager owner;

   public SignInResultCallback(GamesSignInManager owner, int type) {
      this.callbackType = type;
      this.owner = owner;
   }

   @Override
   public final void onFailure(Exception e) {
      // Type 3 does nothing and type 7 fails sign-in with state 2; types 0, 2 and every other type
      // only log the exception.
      switch (this.callbackType) {
         case 0:
            Platform.logError(e);
            return;
         case 2:
            Platform.logError(e);
            return;
         case 3:
            break;
         case 7:
            this.owner.onSignInFailed(2);
            break;
         default:
            Platform.logError(e);
            return;
      }
   }

   @Override
   public final void onSuccess(Object result) {
      switch (this.callbackType) {
         case 6: {
            LoadedData payload = (LoadedData)((ResultWrapper)result).result;
            GamesSignInManager manager = this.owner;
            manager.getClass();
            DataHolder holder = payload.holder;
            // A null holder counts as zero rows, so the loop is skipped and the owner still
            // becomes connected.
            int count = holder == null ? 0 : holder.h;

            for (int i = 0; i < count; i++) {
               DataRow row = new DataRow(payload.holder, i);
               String achievementId = row.id();
               int type = row.type();
               int flag = row.flag();
               // A type 1 row gets done * 100 / total with integer division, so 3 of 7 gives 42,
               // and a total of 0 throws ArithmeticException. Any other row gets 100 when flag is
               // 0 and 0 otherwise.
               int percent = 100;
               if (type == 1) {
                  percent = row.done() * 100 / row.total();
               } else if (flag != 0) {
                  percent = 0;
               }

               AchievementEntry match = null;

               // Each row scans every defined achievement for an equal id; a row with no match is
               // neither applied nor recorded.
               for (int j = 0; j < ((AchievementEntry[]) GamesSignInManager.achievementsHolder.parsedData).length; j++) {
                  AchievementEntry entry = ((AchievementEntry[]) GamesSignInManager.achievementsHolder.parsedData)[j];
                  if (Platform.objectsEqual(achievementId, entry.achievementId)) {
                     match = entry;
                     break;
                  }
               }

               if (match != null) {
                  match.progress = percent;
                  manager.pendingAchievements.put(achievementId, row);
               }
            }

            // Success is set only after every row is processed, and event 3 goes to the static
            // instance, as in onSignedIn.
            manager.signInState = 1;
            manager.connected = true;
            manager.pending = false;
            GameApp.postEvent(GamesSignInManager.instance, 3, null);
            return;
         }

         // Types 1 and 9, and every type not listed, cast the result to an Intent and launch it.
         case 1:
         case 9:
            this.launchSignInIntent((Intent)result);
            return;

         default:
            this.launchSignInIntent((Intent)result);
      }
   }

   public final void launchSignInIntent(Intent intent) {
      // Every branch uses request code 29462, so the type does not change the outcome.
      switch (this.callbackType) {
         case 1:
         case 9:
            GamesSignInManager.startActivity(intent, 29462);
            return;

         default:
            GamesSignInManager.startActivity(intent, 29462);
      }
   }

   @Override
   public final void onSignInComplete(HttpFuture task) {
      // Only type 4 acts; type 5, registered alongside it in run, returns here.
      if (this.callbackType != 4) {
         return;
      }
      GamesSignInManager manager = this.owner;
      // A null or failed task falls through to an interactive sign-in Intent launched with request
      // code 29461.
      if (task != null && task.isSuccessful()) {
         manager.onSignedIn((GoogleSignInAccount)task.getResult());
      } else {
         // signInClient must still be set; onSignInFailed and clearSignIn null it, and after
         // either of them this line throws.
         SignInClient client = manager.signInClient;
         int mode = client.signInMode();
         // The switch uses mode - 1. Mode 3 (the mode run treats as silent) gets the
         // APPAUTH_SIGN_IN intent, mode 4 the plain sign-in intent, and any other mode the NO_IMPL
         // intent.
         switch (mode - 1) {
            case 2: {
               Object[] args = new Object[0];
               SignInHelper.logger.a("getFallbackSignInIntent()", args);
               Intent fallbackIntent = SignInHelper.getSignInIntent(client.context, (GoogleSignInOptions)client.options);
               fallbackIntent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
               GamesSignInManager.startActivity(fallbackIntent, 29461);
               return;
            }

            case 3:
               GamesSignInManager.startActivity(SignInHelper.getSignInIntent(client.context, (GoogleSignInOptions)client.options), 29461);
               return;

            default: {
               Object[] args = new Object[0];
               SignInHelper.logger.a("getNoImplementationSignInIntent()", args);
               Intent intent = SignInHelper.getSignInIntent(client.context, (GoogleSignInOptions)client.options);
               intent.setAction("com.google.android.gms.auth.NO_IMPL");
               GamesSignInManager.startActivity(intent, 29461);
            }
         }
      }
   }
}
