package net.brinevio.flt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.games.signin.GamesSignInManager;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import mojo.GameApp;
import mojo.GameLoop;
import mojo.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import signin.SignInCache;
import signin.SignInHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySignInTest {
   private MainActivity activity;
   private GamesSignInManager games;

   @Before
   public void setUp() {
      GameApp.gameLoop = new GameLoop();
      activity = Robolectric.buildActivity(MainActivity.class).get();
      Platform.activity = activity;
      games = new GamesSignInManager();
      GamesSignInManager.instance = games;
      // Another test may have loaded the achievements table; without it the sign-in completes at once.
      GamesSignInManager.achievementsHolder = null;
      SignInCache.instance = null;
   }

   @After
   public void tearDown() {
      GamesSignInManager.instance = null;
      SignInCache.instance = null;
   }

   /** Runs the interactive sign-in screen and hands its result to the activity (request 29461). */
   private void signIn(boolean confirm) {
      Intent request = SignInHelper.getSignInIntent(activity, GoogleSignInOptions.l);
      SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, request).create().get();
      if (confirm) {
         hub.signIn();
      } else {
         hub.finish();
      }
      ShadowActivity result = shadowOf(hub);
      activity.handleActivityResult(29461, result.getResultCode(), result.getResultIntent());
   }

   @Test
   public void signInResultConnectsThePlayer() {
      signIn(true);
      assertTrue(games.connected);
      assertEquals(1, games.signInState);
      assertTrue(games.isSignedInAccount());
   }

   @Test
   public void cancelledSignInFailsAsCancelled() {
      signIn(false);
      assertFalse(games.connected);
      assertEquals(3, games.signInState);
      assertFalse(games.isSignedInAccount());
   }
}
