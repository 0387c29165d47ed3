package app.config;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import app.game.StoreActivity;
import mojo.GameApp;
import net.brinevio.flt.GameHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The main menu from the start, at 1280x720 (see GameHost): by tap, by arrow keys and Enter, by a gamepad, and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuJobTest {
   final GameHost host = new GameHost();

   @After
   public void tearDown() {
      host.close();
   }

   @Test
   public void itemsOpenByTapKeysAndGamepadAndBackReturnsOrLeavesTheApp() {
      host.start(true);
      for (int i = 0; i < 60 && !(GameApp.current.activity instanceof MainMenuScreen); i++) {
         host.waitFrames(30, 10000);
      }
      MainMenuScreen menu = MainMenuScreen.INSTANCE;
      // The first arrow key turns on key navigation at START; two more reach OPTIONS.
      host.perform("key DPAD_DOWN; key DPAD_DOWN; key DPAD_DOWN; key ENTER; wait 60");
      assertSame(OptionsScreen.INSTANCE, GameApp.current.activity);
      host.perform("back; wait 60");
      assertSame(menu, GameApp.current.activity);
      host.perform("tap 1095 228; wait 60");
      assertSame(StoreActivity.instance, GameApp.current.activity);
      host.perform("back; wait 60; tap 80 640; wait 60");
      assertTrue(GameApp.current.activity instanceof ConfirmDialog);
      host.perform("back; wait 60");
      assertSame(menu, GameApp.current.activity);

      // A gamepad (Robolectric gives a key event its device only through the shadow): its first button registers
      // it; then its d-pad moves up from OPTIONS to PREMIUM and A chooses.
      InputDevice gamepad = GameHost.gamepad();
      host.pad(gamepad, KeyEvent.KEYCODE_BUTTON_B);
      host.pad(gamepad, KeyEvent.KEYCODE_DPAD_UP);
      host.pad(gamepad, KeyEvent.KEYCODE_BUTTON_A);
      host.waitFrames(60, 10000);
      assertSame(StoreActivity.instance, GameApp.current.activity);
      host.perform("back; wait 60");

      // Back on the main menu leaves the app.
      host.perform("back");
      assertTrue(host.activity.isFinishing());
   }
}
