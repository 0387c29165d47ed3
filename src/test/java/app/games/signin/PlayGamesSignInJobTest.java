/*
 * Drives the whole game under Robolectric through a GameHost to check Play Games sign-in from the
 * main menu. The test waits for the main menu and answers the automatic sign-in screen with a
 * cancel. It then taps the menu's start button, confirms the dialog with Enter and lets the
 * sign-in screen succeed. The tap helper is shared with the score job test.
 */
package app.games.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config.ConfirmDialog;
import app.config.MainMenuScreen;
import app.data.PlatformMenuScreen;
import app.ui.Widget;
import mojo.GameApp;
import mojo.Platform;
import net.brinevio.flt.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job: the main menu's Play Games button signs the player in through the prompt and the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayGamesSignInJobTest {
   /**
    * Taps the widget's centre, left + width / 2 and top + height / 2, divided by the surface scale
    * so the host gets unscaled touch coordinates, then lets 60 frames pass. For example, a widget
    * at left 100 and width 200 on a surface scaled by 2 is tapped at x 100.
    */
   static void tap(GameHost host, Widget w) {
      host.perform("tap " + (w.left + w.width / 2) / host.activity.surface.scaleX + " "
            + (w.top + w.height / 2) / host.activity.surface.scaleY + "; wait 60");
   }

   @Test
   public void cancelLeavesThePlayerSignedOutAndConfirmingSignsIn() {
      GameHost host = new GameHost();
      try {
         host.start(true);
         for (int i = 0; i < 40 && !(GameApp.current.activity instanceof MainMenuScreen); i++) {
            host.waitFrames(60, 3000);
         }
         // The manager is fetched once and observed across both phases; the assertions rely on its
         // connected flag and signInState changing in place.
         GamesSignInManager games = Platform.getSettings();
         // The first start signs in by itself; leaving the sign-in screen with Back cancels (status 12501).
         host.result(false);
         host.waitFrames(10, 3000);
         assertFalse(games.connected);
         assertEquals(3, games.signInState);

         tap(host, MainMenuScreen.INSTANCE.startButton);
         assertTrue(GameApp.current.activity instanceof ConfirmDialog);
         host.perform("key ENTER; wait 10");
         host.result(true);
         host.waitFrames(60, 10000);
         assertTrue(games.connected);
         assertEquals(1, games.signInState);
         assertTrue(GameApp.current.activity instanceof PlatformMenuScreen);
      } finally {
         // Closing in finally shuts the host down even when an assertion fails.
         host.close();
      }
   }
}
