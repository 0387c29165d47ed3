/*
 * Checks two input paths into a screen. GameSurfaceView.mapKeyCode turns Android key codes plus
 * meta state into game key codes. GameLoop queues touches and key presses until dispatchInput
 * hands them, in arrival order, to the application's activity. The tests put a Recorder screen and
 * a stub GameApp on the loop before queuing anything.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Android keys to game keys, and touches and keys through the game loop to the screen. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
   /**
    * Logs each pointer and flag callback as text, so a single list comparison checks both the
    * calls and their order. The flag callbacks log only the flag.
    */
   static final class Recorder extends Activity {
      final List<String> calls = new ArrayList<>();

      @Override public void onPointerDown(int x, int y) { calls.add("down " + x + "," + y); }
      @Override public void onPointerMove(int x, int y) { calls.add("move " + x + "," + y); }
      @Override public void onPointerUp(int x, int y) { calls.add("up " + x + "," + y); }
      @Override public void onFlagSet(int mode, int flag) { calls.add("set " + flag); }
      @Override public void onFlagCleared(int mode, int flag) { calls.add("clear " + flag); }
   }

   /**
    * A GameApp whose hooks do nothing, enough for the loop to reach its activity.
    */
   static final class App extends GameApp {
      @Override public boolean onBackPressed() { return true; }
      @Override public void onInput(int key, boolean down) {}
      @Override public PoolNode getScene(int index) { return null; }
      @Override public void onPause() {}
      @Override public void onResume() {}
      @Override public void onActivityChanged(Activity old, Activity activity) {}
      @Override public void configurationChanged() {}
   }

   private static int map(int keyCode, int meta) {
      // Only the key code and meta state of this event are varied; its times and repeat count are
      // 0.
      return GameSurfaceView.mapKeyCode(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
   }

   @Test
   public void androidKeysMapToGameKeys() {
      assertEquals(2, map(KeyEvent.KEYCODE_BACK, 0));
      assertEquals(1, map(KeyEvent.KEYCODE_MENU, 0));
      // Shift leaves the dpad centre key as it is. On letters and digits, shift adds 256 and ctrl
      // adds 512 to the character, and F1 gives -1.
      assertEquals(13, map(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.META_SHIFT_ON));
      assertEquals(11, map(KeyEvent.KEYCODE_DPAD_LEFT, 0));
      assertEquals('B', map(KeyEvent.KEYCODE_B, 0));
      assertEquals(256 | 'B', map(KeyEvent.KEYCODE_B, KeyEvent.META_SHIFT_ON));
      assertEquals(512 | '5', map(KeyEvent.KEYCODE_5, KeyEvent.META_CTRL_ON));
      assertEquals(-1, map(KeyEvent.KEYCODE_F1, 0));
   }

   @Test
   public void oneTouchGoesDownMovesAndLifts() {
      GameLoop loop = new GameLoop();
      Recorder screen = new Recorder();
      loop.application = new App();
      loop.application.activity = screen;
      // The last argument is the touch's state, 1 held and 0 lifted. A first held report becomes a
      // down, a new position while held becomes a move, and 0 becomes an up.
      loop.touchChanged(0, 5, 6, 1);
      loop.dispatchInput();
      loop.touchChanged(0, 7, 8, 1);
      loop.dispatchInput();
      loop.touchChanged(0, 7, 8, 0);
      loop.dispatchInput();
      // Nothing new: no call.
      loop.dispatchInput();
      assertEquals(List.of("down 5,6", "move 7,8", "up 7,8"), screen.calls);
   }

   @Test
   public void keysReachTheScreenInOrderAsGameKeys() {
      GameLoop loop = new GameLoop();
      Recorder screen = new Recorder();
      loop.application = new App();
      loop.application.activity = screen;
      // W and D steer like the dpad (9 up, 12 right); other codes pass unchanged.
      loop.keyPressed('W');
      loop.keyPressed('X');
      // A release becomes a clear of the mapped key, delivered after the presses queued before it.
      loop.keyReleased('D');
      loop.dispatchInput();
      assertEquals(List.of("set 9", "set 88", "clear 12"), screen.calls);
   }
}
