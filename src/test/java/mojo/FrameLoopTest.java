/*
 * Drives GameLoop.nextFrame three times with a recording screen and event target. It checks that
 * the touch and posted events are consumed by the first frame, and that a timed event waits until
 * sdkLevel reaches its time.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import app.game2.GameScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One frame: due timed events, input, update, paint, posted events, clock, post-frame hook. */
@RunWith(RobolectricTestRunner.class)
public class FrameLoopTest {
   private final List<String> calls = new ArrayList<>();

   /**
    * Each overridden hook records its stage name, so the list shows call order.
    */
   final class Screen extends Activity {
      @Override public void onPointerDown(int x, int y) { calls.add("touch"); }
      @Override public void onTick() { calls.add("update"); }
      @Override public void onEnter() { calls.add("paint"); }
      @Override public void onStart() { calls.add("after"); }
   }

   final class Target extends EventDispatcher {
      @Override public void dispatchEvent(int type, Object payload) { calls.add("event " + type); }
   }

   @Test
   public void stagesRunInOrderAndTimedEventsWaitForTheirTick() {
      GameLoop loop = new GameLoop();
      loop.application = new GameScreen();
      loop.application.activity = new Screen();
      Target target = new Target();
      // sdkLevel is the loop's clock and each frame adds scaleMode (24) to it. So the event due at
      // 48 waits: frames run at 0, 24, then 48.
      GameApp.sdkLevel = 0;
      GameApp.scaleMode = 24;

      loop.preFrameEvent(48, target, 1, null);
      loop.preFrameEvent(0, target, 2, null);
      loop.postFrameEvent(target, 3, null);
      loop.postFrameEvent(target, 4, null);
      loop.touchChanged(0, 1, 1, 1);
      loop.nextFrame(0);
      assertEquals(List.of("event 2", "touch", "update", "paint", "event 3", "event 4", "after"), calls);
      assertEquals(24, GameApp.sdkLevel);

      calls.clear();
      loop.nextFrame(0);
      // The touch and posted events were each handled once, so none remain.
      assertEquals(List.of("update", "paint", "after"), calls);

      calls.clear();
      loop.nextFrame(0);
      assertEquals(List.of("event 1", "update", "paint", "after"), calls);
   }
}
