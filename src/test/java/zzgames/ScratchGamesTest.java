package zzgames;

import app.ui.Container;
import app.ui.Widget;
import mojo.GameApp;
import net.brinevio.flt.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ScratchGamesTest {
   static void dump(Widget w, int x, int y, String ind) {
      System.out.println(ind + w.getClass().getSimpleName() + " ev=" + w.eventType + " at " + (x + w.left) + "," + (y + w.top) + " " + w.width + "x" + w.height + " vis=" + w.visible);
      if (w instanceof Container c) {
         for (int i = 0; i < c.childCount; i++) dump(c.children[i], x + w.left, y + w.top, ind + "  ");
      }
   }

   @Test
   public void scratch() {
      GameHost host = new GameHost();
      try {
         host.start(true);
         host.waitFrames(600, 60000); host.waitFrames(300, 60000);
         System.out.println("SCR " + GameApp.current.activity + " " + GameApp.width + "x" + GameApp.height);
         Object a = GameApp.current.activity;
         if (a instanceof app.data.BaseScreen b) dump(b.currentScreen, 0, 0, "");
         host.perform("result; wait 30; tap 218 540; wait 30"); System.out.println("SCR1.5 " + GameApp.current.activity + " scale " + host.activity.surface.scaleX + "," + host.activity.surface.scaleY + " " + GameApp.width + "x" + GameApp.height + " vw " + host.activity.surface.getWidth()+ " sf " + GameApp.current.activity.stateFlags + " paused " + mojo.GameSurfaceView.paused); host.perform("tap 218 540; wait 30"); System.out.println("SCR1.6 " + GameApp.current.activity); host.perform("tap 218 540; wait 30");
         a = GameApp.current.activity;
         System.out.println("SCR2 " + a);
         if (a instanceof app.data.BaseScreen b) dump(b.currentScreen, 0, 0, "");
      } finally {
         host.close();
      }
   }
}
