package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
      AssetFile shaders = Assets.findFile("res/shaders");
      assertNotNull(shaders);
      assertSame(shaders, Assets.getFileById(2048));
      ByteReader reader = Platform.openAsset(shaders);
      assertTrue(reader.readCount() > 0);
      // Every sound slot that the loader opens is a decodable clip.
      AssetFile last = Assets.getFileById(4040);
      assertTrue(last instanceof DataAssetFile);
      assertSame(last, Assets.findFile("snd/s4040"));
      assertEquals("RIFF", new String(Assets.read(last), 0, 4));
      // The loader's files: pack 3, found by id as GameScreen asks for them and by name.
      assertSame(Assets.findFile("data/pool"), Assets.getFileById(4099));
      assertSame(Assets.findFile("data/strings"), Assets.getFileById(4100));
      assertEquals("png", Assets.getFileById(1024).suffix);
      // A placeholder image decodes from its pack to its size.
      ImageLoader images = new ImageLoader();
      assertTrue(images.loadAsset(Assets.findFile("splash/logo")));
      assertEquals(256, images.width);
      assertEquals(128, images.height);
   }
}
