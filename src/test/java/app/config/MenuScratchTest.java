package app.config;

import app.ui.Container;
import app.ui.Label;
import app.ui.Widget;
import mojo.GameApp;
import net.brinevio.flt.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuScratchTest {
   static void dump(Widget w, String ind) {
      System.out.println(ind + w.getClass().getSimpleName() + " ev=" + w.eventType + " " + w.left + "," + w.top + " " + w.width + "x" + w.height
            + (w instanceof Label l ? " '" + l.text + "'" : "") + " vis=" + w.visible);
      if (w instanceof Container c) for (int i = 0; i < c.childCount; i++) dump(c.children[i], ind + "  ");
   }
   static void screen() {
      Object a = GameApp.current.activity;
      System.out.println("SCREEN " + a.getClass().getName());
      if (a instanceof app.data.BaseScreen b && b.currentScreen != null) dump(b.currentScreen, "");
   }
   @Test
   public void explore() {
      GameHost host = new GameHost();
      try {
         host.start(true);
         host.waitFrames(700, 60000);
         screen();
         System.out.println("flags=" + Integer.toHexString(mojo.Platform.flags) + " size=" + GameApp.width + "x" + GameApp.height + " scale=" + host.activity.surface.scaleX + "," + host.activity.surface.scaleY + " lh=" + app.data.GameApp.fontNormal.lineHeight());
         for (String in : System.getProperty("menu.steps", "").split("\\|")) {
            host.perform(in);
            screen();
         }
      } finally {
         host.close();
      }
   }
}
