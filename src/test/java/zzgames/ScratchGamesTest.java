package zzgames;

import app.ui.Container;
import app.games.signin.EventEntry;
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
         host.perform("result tap; wait 30; tap 1097 116; wait 120; key ENTER; wait 60; key ENTER; wait 60; key ENTER; wait 120; tap 640 360; wait 60; key ENTER; wait 60; key ENTER; wait 60; key ENTER; wait 60; key ENTER; wait 600; back; wait 60; tap 80 640; wait 60; tap 1089 246; wait 30; result; wait 30");
         try { java.lang.reflect.Field f = com.google.android.gms.games.internal.zzce.class.getDeclaredField("snapshots"); f.setAccessible(true); System.out.println("SNAP " + ((java.util.Map<String, byte[]>) f.get(null)).keySet()); } catch (Exception e) { throw new RuntimeException(e); }
         System.out.println("LEVEL " + app.game.GameActivity.instance.levelState(0) + " outcome " + game.entity.GameWorld2.instance.outcome + " ev " + ((EventEntry[]) app.games.signin.GamesSignInManager.achievementsHolder.extraData)[0].updatedAt);
         a = GameApp.current.activity;
         System.out.println("SCR2 " + a);
         if (a instanceof app.data.BaseScreen b) dump(b.currentScreen, 0, 0, "");
      } finally {
         host.close();
      }
   }
}
