package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.UUID;

import net.brinevio.flt.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start on the game loop thread: shaders, the settings file with the device id, the licence check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
   @Test
   public void firstStartKeepsADeviceIdAndTheLicenceCheckEndsThisBuild() throws Exception {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      GameSurfaceView surface = activity.surface;
      // The host sends the surface callbacks; the first size change starts the game loop thread.
      surface.surfaceCreated(surface.getHolder());
      surface.surfaceChanged(surface.getHolder(), 0, 800, 480);
      for (int i = 0; i < 200 && !surface.gameLoop.isRunning(); i++) Thread.sleep(50);
      // Stops the game loop and audio threads, so they do not run on into other tests.
      Thread stop = new Thread(surface.toolkit::destroy);
      stop.start();
      stop.join(10000);

      // This build is not signed with the published key, so the start finishes the activity.
      assertTrue(activity.isFinishing());
      assertEquals("basic_pct", GlRenderer.currentProgram.programs[3].name);
      try (DataInputStream in = new DataInputStream(activity.openFileInput("settings"))) {
         assertEquals(1, in.readShort());
         assertEquals("net.brinevio.udid", in.readUTF());
         String id = in.readUTF();
         assertEquals(id, UUID.fromString(id).toString());
         assertEquals(id, Platform.deviceId);
      }
   }
}
