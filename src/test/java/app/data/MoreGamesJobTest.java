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

/** The More games job from the start: the menu's MORE GAMES item (flag 13), at 1280x720 (see GameHost). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreGamesJobTest {
   final GameHost host = new GameHost();

   @After
   public void tearDown() {
      host.close();
   }

   @Test
   public void pagesScrollByKeysAndDragAndTheCentrePageOpensItsLink() {
      host.start(true);
      for (int i = 0; i < 60 && !(GameApp.current.activity instanceof MainMenuScreen); i++) {
         host.waitFrames(30, 10000);
      }
      host.perform("tap 1095 452; wait 60");
      StoryScreen pages = StoryScreen.instance;
      assertSame(pages, GameApp.current.activity);
      assertEquals(0, pages.scrollTarget >> 16);
      // Right steps to the last page; a second right there does nothing.
      host.perform("key DPAD_RIGHT; key DPAD_RIGHT; wait 30");
      assertEquals(1 << 16, pages.scrollPos);
      // A long drag to the right scrolls back and stops at the first page.
      host.perform("drag 200 300 1200 300; wait 30");
      assertEquals(0, pages.scrollPos);
      while (shadowOf(host.activity).getNextStartedActivity() != null) {
      }
      host.perform("tap 640 250; wait 5");
      Intent browse = shadowOf(host.activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, browse.getAction());
      assertEquals(pages.pageUrls[0], browse.getDataString());
      host.perform("back; wait 60");
      assertSame(MainMenuScreen.INSTANCE, GameApp.current.activity);
   }
}
