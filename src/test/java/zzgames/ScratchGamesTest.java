package zzgames;

import app.ui.Container;
import app.ui.Widget;
import mojo.GameApp;
import net.brinevio.flt.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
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
         host.waitFrames(600, 60000);
         System.out.println("SCR " + GameApp.current.activity);
         Object a = GameApp.current.activity;
         if (a instanceof app.data.BaseScreen b) dump(b.currentScreen, 0, 0, "");
         host.perform(System.getProperty("scratch.input", ""));
         a = GameApp.current.activity;
         System.out.println("SCR2 " + a);
         if (a instanceof app.data.BaseScreen b) dump(b.currentScreen, 0, 0, "");
      } finally {
         host.close();
      }
   }
}
