package app.config;

import android.graphics.BitmapFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MenuScratch2Test {
   @Test
   public void decode() throws Exception {
      for (String n : new String[] {"a", "b", "c"}) {
         byte[] b = Files.readAllBytes(Path.of("/tmp/menu-bg-" + n + ".png"));
         System.out.println(n + " -> " + BitmapFactory.decodeByteArray(b, 0, b.length));
      }
   }
}
