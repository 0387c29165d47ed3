/*
 * Builds a two-pack asset index in memory and loads it with Assets.load under a chosen language.
 * Names, offsets and typed extras go into the byte stream, while each file's three flag bits go
 * into a separate bit array set on the reader. The tests then check lookup by "dir/name" and by
 * id, suffix inheritance, and language variants.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.brinevio.flt.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import util.MathUtil;

/** The asset index: names hashed to files, ids split into pack and file, language variants. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
   private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
   private final DataOutputStream out = new DataOutputStream(bytes);
   /**
    * Three flag bits per file for seven files is 21 bits, well inside these 128.
    */
   private int[] bits = new int[4];
   private int bitCount;

   @Before
   public void setUp() {
      Platform.activity = Robolectric.buildActivity(MainActivity.class).get();
   }

   private void file(String name, String suffix, int kind, int offset) throws IOException {
      out.writeShort(name.length());
      out.writeBytes(name);
      int ops = (suffix != null ? 1 : 0) | kind << 1;
      // Stores ops low bit first at bitCount, where bitCount >> 5 picks the int and & 31 the bit.
      // For example, title (no suffix, kind 1) has ops 2 and writes bits 0, 1, 0.
      for (int i = 0; i < 3; i++, bitCount++) bits[bitCount >> 5] |= (ops >> i & 1) << (bitCount & 31);
      if (suffix != null) {
         out.writeShort(suffix.length());
         out.writeBytes(suffix);
      }
      out.writeInt(offset);
      out.writeInt(100);
      // Kind 1 appends two shorts and a byte, and kind 2 two bytes and two ints; the last int, 7,
      // is what snd/boom reports as layerCount.
      if (kind == 1) {
         out.writeShort(0);
         out.writeShort(0);
         out.writeByte(0);
      } else if (kind == 2) {
         out.writeByte(2);
         out.writeByte(1);
         out.writeInt(0);
         out.writeInt(7);
      }
   }

   private void header(String text, int count) throws IOException {
      out.writeShort(text.length());
      out.writeBytes(text);
      out.writeShort(count);
   }

   /** Two exporting packs: base (img/logo, img/title, snd/boom, txt/intro + @de, txt/outro) and extra (img/bg). */
   private void load(String language) throws IOException {
      header("base", 5);
      out.writeByte(1);
      // This short equals the number of directories that follow: 3 here, and 1 for extra.
      out.writeShort(3);
      header("img", 2);
      file("logo", "png", 0, 0);
      file("title", null, 1, 100);
      header("snd", 1);
      file("boom", "wav", 2, 200);
      header("txt", 3);
      file("intro", "txt", 0, 300);
      // The @de entry follows intro. With language "de" it replaces intro (offset 400); with any
      // other language it is skipped.
      file("@de", "txt", 0, 400);
      file("outro", null, 0, 500);
      header("extra", 1);
      out.writeByte(1);
      out.writeShort(1);
      header("img", 1);
      file("bg", "png", 0, 0);
      ByteReader reader = new ByteReader(bytes.toByteArray(), 0, bytes.size());
      reader.bits = bits;
      MathUtil.language = language;
      // 2 matches the two packs written.
      Assets.load(reader, 2);
   }

   @Test
   public void filesAreFoundByNameAndById() throws IOException {
      load("en");
      AssetFile title = Assets.findFile("img/title");
      assertTrue(title instanceof ResourceAssetFile);
      // A file without its own suffix takes the previous one's.
      assertEquals("png", title.suffix);
      // Pack 0 is id bits 1 << 10, file 1 the low bits.
      assertSame(title, Assets.getFileById(1 << 10 | 1));
      // The second pack's first file is 2 << 10, so the id's pack bits are the pack index plus
      // one.
      assertSame(Assets.findFile("img/bg"), Assets.getFileById(2 << 10));
      assertEquals(7, ((DataAssetFile) Assets.findFile("snd/boom")).layerCount);
      assertEquals(500, Assets.findFile("txt/outro").offset);
      assertNull(Assets.findFile("img/none"));
      // A bare name without its directory is not found.
      assertNull(Assets.findFile("logo"));
   }

   @Test
   public void languageVariantReplacesThePreviousFile() throws IOException {
      load("de");
      assertEquals(400, Assets.findFile("txt/intro").offset);
      assertEquals(500, Assets.findFile("txt/outro").offset);
   }

   @Test
   public void otherLanguageVariantIsSkipped() throws IOException {
      load("fr");
      assertEquals(300, Assets.findFile("txt/intro").offset);
      assertEquals(500, Assets.findFile("txt/outro").offset);
   }
}
