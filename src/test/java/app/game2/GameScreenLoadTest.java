package app.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.config.StyleSheet;
import app.data.StringTable;
import app.game.GameActivity;
import app.mesh.MeshData;
import app.widget.FontIndex;
import mojo.GameApp;
import mojo.Platform;
import mojo.PoolNode;
import net.brinevio.flt.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The loader (GameScreen.onBackPressed, one step a call) on the data that ships in the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenLoadTest {
   @Test
   public void everyLoadStepRunsOnTheShippedData() {
      Platform.init(Robolectric.buildActivity(MainActivity.class).get());
      GameScreen screen = new GameScreen();
      GameScreen.instance = screen;
      GameApp.width = GameApp.screenWidth = 1280;
      GameApp.height = GameApp.screenHeight = 720;
      GameApp.density = 320;
      new StyleSheet();
      int steps = 0;
      while (!screen.onBackPressed() && steps < 20)
         steps++;
      assertEquals(7, steps);
      assertEquals("RESUME", StringTable.getString(15, 0));
      assertNotNull(FontIndex.lookupByCode(8));
      assertEquals(240, MeshData.meshes.length);
      assertTrue(PoolNode.pool[1521] instanceof SoundEffect);
      assertEquals(2, GameActivity.instance.levels.length);
   }
}
