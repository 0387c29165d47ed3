/*
 * Starts the game, calls host.result(true) once the main menu shows, and opens the Play Games menu
 * from the main menu's start button. Menu items are found by event type and tapped in turn: 5
 * opens the achievements screen, 3 the leaderboards screen for the levels-won board, and 6 signs
 * out and returns to the main menu. After each screen tap, host.result(false) gives back the
 * activity just started so its intent extras can be checked.
 */
package app.games.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import app.config.MainMenuScreen;
import app.data.PlatformMenuScreen;
import app.ui.Container;
import app.ui.Widget;
import com.google.android.gms.games.internal.GamesScreenActivity;
import mojo.GameApp;
import mojo.Platform;
import net.brinevio.flt.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job: the Play Games menu opens the achievements and leaderboards screens and signs out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayGamesMenuJobTest {
   /**
    * Searches depth first for a widget whose event type's low byte matches, checking each child
    * before looking inside it; returns null when nothing in the tree matches.
    */
   static Widget item(Container menu, int eventType) {
      for (int i = 0; i < menu.childCount; i++) {
         Widget w = menu.children[i];
         if ((w.eventType & 0xff) == eventType) {
            return w;
         }
         // A match inside a nested container is searched for again to return it, so that subtree
         // is walked twice.
         if (w instanceof Container c && item(c, eventType) != null) {
            return item(c, eventType);
         }
      }
      return null;
   }

   @Test
   public void menuOpensAchievementsAndLeaderboardsThenSignsOut() {
      GameHost host = new GameHost();
      try {
         host.start(true);
         // Waits up to 40 rounds of 60 frames for the main menu to become current.
         for (int i = 0; i < 40 && !(GameApp.current.activity instanceof MainMenuScreen); i++) {
            host.waitFrames(60, 3000);
         }
         host.result(true);
         PlayGamesSignInJobTest.tap(host, MainMenuScreen.INSTANCE.startButton);
         PlatformMenuScreen menu = PlatformMenuScreen.INSTANCE;
         assertTrue(GameApp.current.activity == menu);

         PlayGamesSignInJobTest.tap(host, item(menu.currentScreen, 5));
         Activity shown = host.result(false);
         assertTrue(shown instanceof GamesScreenActivity);
         assertEquals("achievements", shown.getIntent().getStringExtra("screen"));
         PlayGamesSignInJobTest.tap(host, item(menu.currentScreen, 3));
         shown = host.result(false);
         assertEquals("leaderboards", shown.getIntent().getStringExtra("screen"));
         assertEquals("leaderboard_levels_won", shown.getIntent().getStringExtra("leaderboardId"));

         PlayGamesSignInJobTest.tap(host, item(menu.currentScreen, 6));
         // The platform settings report disconnected right after the sign-out tap.
         assertFalse(Platform.getSettings().connected);
         assertTrue(GameApp.current.activity instanceof MainMenuScreen);
      } finally {
         host.close();
      }
   }
}
