package androidx.activity;

import achievements.LoadRequest;

import api.HttpClient;

import apicall.HttpRequest;

import app.games.signin.GamesSignInManager;
import app.games.signin.SignInResultCallback;

import tasks.HttpFuture;

/**
 * Runnables that R8 grouped into one class; the kind picks the body. 11 (started on its own
 * thread by GamesSignInManager.onSignedIn): loads the player's achievements, merged by callback
 * type 6, or sign-in fails through type 7.
 */
public final class a_2 implements Runnable {
   public final int kind;
   public final Object owner;

   public a_2(int kind, Object owner) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void run() {
      GamesSignInManager manager = (GamesSignInManager) this.owner;
      HttpClient client = manager.achievementsClient;
      HttpRequest request = new HttpRequest();
      request.body = new LoadRequest();
      request.requestCode = 6624;
      HttpFuture future = client.submit(0, request.build());
      future.addOnSuccessListener(new SignInResultCallback(manager, 6));
      future.addOnFailureListener(new SignInResultCallback(manager, 7));
   }
}
