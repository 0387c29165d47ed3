package net.brinevio.flt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config.MainMenuScreen;
import app.data.SplashActivity;
import mojo.GameApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start as the README runs it, behind the licence check: the splash and its loader give way to the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartHostTest {
   @Test
   public void splashLoadsTheGameAndOpensTheMainMenu() {
      GameHost host = new GameHost();
      try {
         host.start(true);
         boolean splash = false;
         for (int i = 0; i < 40 && !(GameApp.current.activity instanceof MainMenuScreen); i++) {
            host.waitFrames(60, 3000);
            splash |= GameApp.current.activity instanceof SplashActivity;
         }
         assertTrue(splash);
         assertEquals(MainMenuScreen.class, GameApp.current.activity.getClass());
         assertEquals(8, ((app.game2.GameScreen) GameApp.current).loadStep);
         assertFalse(host.activity.isFinishing());
      } finally {
         host.close();
      }
   }
}
