package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.config.StyleSheet;
import app.data.StringTable;
import app.game.GameActivity;
import app.game2.GameScreen;
import app.game2.SoundEffect;
import app.mesh.MeshData;
import app.widget.FontIndex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.brinevio.flt.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shipped asset index and packs (assets-src/make_assets.py), loaded as the app's start loads them. */
@RunWith(RobolectricTestRunner.class)
public class AssetPackTest {
   @Test
   public void shippedPacksAreFoundByNameAndId() {
      Platform.init(Robolectric.buildActivity(MainActivity.class).get());
      Platform.imageLoader = new ImageLoader();
      AssetFile shaders = Assets.findFile("res/shaders");
      assertNotNull(shaders);
      assertSame(shaders, Assets.getFileById(2048));
      assertTrue(Platform.openAsset(shaders).readCount() > 0);
      // Every sound slot that the loader opens is a clip.
      AssetFile last = Assets.getFileById(4040);
      assertTrue(last instanceof DataAssetFile);
      assertSame(last, Assets.findFile("snd/s4040"));
      assertEquals("RIFF", new String(Assets.read(last), 0, 4));
      // The loader's files: pack 3, found by id as GameScreen asks for them and by name.
      assertSame(Assets.findFile("data/pool"), Assets.getFileById(4099));
      assertSame(Assets.findFile("data/strings"), Assets.getFileById(4100));
      // A placeholder image decodes from its pack to its size.
      assertTrue(Platform.imageLoader.loadAsset(Assets.findFile("splash/logo")));
      assertEquals(256, Platform.imageLoader.width);
      assertEquals(128, Platform.imageLoader.height);
   }

   /**
    * Starts the app as far as the loader (the start parses the shader programs; its licence check then ends this
    * unsigned build, which does not stop the loader's steps) and returns the game whose steps run on its back key.
    */
   public static GameScreen startLoader() throws Exception {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      Toolkit toolkit = activity.surface.toolkit;
      Field display = Toolkit.class.getDeclaredField("display");
      display.setAccessible(true);
      display.set(toolkit, activity.getWindowManager().getDefaultDisplay());
      Method start = Toolkit.class.getDeclaredMethod("startDeferred");
      start.setAccessible(true);
      start.invoke(toolkit);
      GameApp.gameLoop = toolkit.gameLoop;
      GameScreen screen = new GameScreen();
      GameScreen.instance = screen;
      GameApp.width = GameApp.screenWidth = 1280;
      GameApp.height = GameApp.screenHeight = 720;
      GameApp.density = 320;
      new StyleSheet();
      return screen;
   }

   @Test
   public void theLoaderRunsEveryStepOnTheShippedData() throws Exception {
      GameScreen screen = startLoader();
      int steps = 1;
      while (!screen.onBackPressed() && steps < 20)
         steps++;
      assertEquals(8, steps);
      assertEquals("RESUME", StringTable.getString(15, 0));
      assertNotNull(FontIndex.lookupByCode(8));
      assertEquals(240, MeshData.meshes.length);
      assertTrue(PoolNode.pool[1521] instanceof SoundEffect);
      assertEquals(2, GameActivity.instance.levels.length);
   }
}
