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
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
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
   static String gv() {
      try { java.lang.reflect.Field f = mojo.audio.SoundManager.class.getDeclaredField("globalVolume"); f.setAccessible(true); return java.util.Arrays.toString((float[]) f.get(null)); } catch (Exception e) { return e.toString(); }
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
            if (app.data.StoryScreen.instance != null) System.out.println("story pos=" + app.data.StoryScreen.instance.scrollPos + " target=" + app.data.StoryScreen.instance.scrollTarget + " n=" + app.data.StoryScreen.instance.pageNames.length);
            android.content.Intent it = org.robolectric.Shadows.shadowOf(host.activity).getNextStartedActivity();
            System.out.println("started " + it);
            System.out.println("opts music=" + app.game2.GameScreen.musicVolume + " eff=" + app.game2.GameScreen.effectVolume + " touch=" + app.game2.GameScreen.touchSensitivity + " diff=" + app.game2.GameScreen.progressA + " flags=" + Integer.toHexString(app.game2.GameScreen.flags) + " gv=" + gv() + " dirty=" + GameApp.current.started
               + (OptionsScreen.INSTANCE.soundSlider != null ? " sliders=" + OptionsScreen.INSTANCE.soundSlider.value + "/" + OptionsScreen.INSTANCE.musicSlider.value : "")
               + " kind=" + app.game.GameActivity.instance.playerState.getKind() + " bit24=" + ((app.game.GameActivity.instance.playerState.bits.get(app.game.GameActivity.instance.playerState.keyIndex) >> 24) & 1));
         }
      } finally {
         host.close();
      }
   }
}
