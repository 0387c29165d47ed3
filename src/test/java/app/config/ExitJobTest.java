package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import app.billing.PlayBillingService;
import mojo.GameApp;
import net.brinevio.flt.GameHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The exit job from the start on a TV, where the main menu has EXIT (GameScreen.shieldDevice). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitJobTest {
   final GameHost host = new GameHost();

   @After
   public void tearDown() {
      host.close();
   }

   @Test
   public void exitFinishesTheActivityClosesBillingAndEndsTheProcess() {
      UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
      shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
      host.start(true);
      for (int i = 0; i < 60 && !(GameApp.current.activity instanceof MainMenuScreen); i++) {
         host.waitFrames(30, 10000);
      }
      // The first arrow key turns on key navigation at START; EXIT is the last item.
      host.perform("key DPAD_DOWN; key DPAD_DOWN; key DPAD_DOWN; key DPAD_DOWN; key DPAD_DOWN; key ENTER");
      assertTrue(host.activity.isFinishing());
      host.end();
      assertEquals(3, PlayBillingService.instance.billingClient.a);
      assertTrue(host.processEnded);
   }
}
