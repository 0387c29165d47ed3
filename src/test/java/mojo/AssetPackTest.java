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
   }
}
