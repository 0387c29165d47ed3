/*
 * Runs the app in a GameHost at 1280x720 until the main menu shows, then opens About by tap and
 * checks its version text. It then taps the website row, expects a view intent, and returns with
 * Back.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.config.MainMenuScreen;
import mojo.GameApp;
import net.brinevio.flt.GameHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The About job from the start: ABOUT on the main menu, at 1280x720 (see GameHost). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutJobTest {
   final GameHost host = new GameHost();

   @After
   public void tearDown() {
      host.close();
   }

   @Test
   public void aboutShowsTheVersionAndItsLinkRowOpensTheBrowser() {
      host.start(true);
      // Waits at most 60 rounds of 30 frames each, stopping as soon as the main menu is the
      // current activity.
      for (int i = 0; i < 60 && !(GameApp.current.activity instanceof MainMenuScreen); i++) {
         host.waitFrames(30, 10000);
      }
      // Tap positions are screen pixels at the host's 1280x720 size; moving a menu row breaks
      // them.
      host.perform("tap 1095 564; wait 60");
      MenuScreen about = MenuScreen.instance;
      assertSame(about, GameApp.current.activity);
      assertEquals("1.0", about.version);
      // Drop what the start opened (the Play Games sign-in), then tap the "Website" row.
      while (shadowOf(host.activity).getNextStartedActivity() != null) {
      }
      host.perform("tap 200 274; wait 5");
      Intent browse = shadowOf(host.activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, browse.getAction());
      assertEquals("https://example.com/", browse.getDataString());
      host.perform("back; wait 60");
      assertSame(MainMenuScreen.INSTANCE, GameApp.current.activity);
   }
}
