package app.games.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;
import app.config.MainMenuScreen;
import app.data.PlatformMenuScreen;
import app.game.GameActivity;
import game.entity.GameWorld2;
import mojo.GameApp;
import net.brinevio.flt.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job: the levels won while signed in reach the Play Games leaderboard and are read back on its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayGamesScoreJobTest {
   /** START, the story, the hub's first level, its briefing; the level then plays to its end. */
   static void winFirstLevel(GameHost host) {
      PlayGamesSignInJobTest.tap(host, PlayGamesMenuJobTest.item(MainMenuScreen.INSTANCE.currentScreen, 1));
      // Paced up to the level, so that the ship is shielded before the enemies reach it.
      host.pace(8);
      host.perform("wait 60; key ENTER; wait 60; key ENTER; wait 60; key ENTER; wait 120; tap 640 360; wait 60;"
            + " key ENTER; wait 60; key ENTER; wait 60; key ENTER; wait 60; key ENTER");
      // The ship is shielded: the birds' contact would lose the level (combat is the combat job's).
      for (int i = 0; i < 400 && !(GameApp.current.activity instanceof GameWorld2 && GameWorld2.instance.state == 1); i++) {
         host.waitFrames(5, 5000);
      }
      GameWorld2.instance.player1.setShielded(true);
      host.paceNanos = 0;
      for (int i = 0; i < 400 && !(GameApp.current.activity instanceof GameActivity); i++) {
         host.waitFrames(5, 5000);
      }
      assertEquals(2, GameActivity.instance.levelState(0));
   }

   @Test
   public void wonLevelIsSubmittedAndShownOnTheLeaderboard() {
      GameHost host = new GameHost();
      try {
         host.start(true);
         for (int i = 0; i < 40 && !(GameApp.current.activity instanceof MainMenuScreen); i++) {
            host.waitFrames(60, 3000);
         }
         host.result(true);
         winFirstLevel(host);
         host.perform("wait 30; back; wait 60");
         PlayGamesSignInJobTest.tap(host, MainMenuScreen.INSTANCE.startButton);
         PlayGamesSignInJobTest.tap(host, PlayGamesMenuJobTest.item(PlatformMenuScreen.INSTANCE.currentScreen, 3));
         Activity board = host.result(false);
         String text = ((TextView) ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
         assertTrue(text, text.contains("leaderboard_levels_won  1"));
      } finally {
         host.close();
      }
   }
}
