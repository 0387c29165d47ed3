package app.games.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.config.MainMenuScreen;
import app.game.GameActivity;
import com.google.android.gms.games.internal.zzce;
import java.util.Base64;
import java.util.Map;
import mojo.GameApp;
import net.brinevio.flt.GameHost;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job: with cloud saves on (the default in Options), the save goes to Play Games as snapshot "1" when the player
 * leaves the app, and the next start loads it back after the sign-in. The next start is a new process: the
 * second test runs in its own Robolectric sandbox (its own statics), on a new device (no local save); only the
 * games service's saved games (the stand-in's memory, which that process would reach) are carried over.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloudSaveJobTest {
   static final String SNAPSHOT = "flt.test.snapshot1";

   @SuppressWarnings("unchecked")
   static Map<String, byte[]> savedGames() throws ReflectiveOperationException {
      java.lang.reflect.Field field = zzce.class.getDeclaredField("snapshots");
      field.setAccessible(true);
      return (Map<String, byte[]>) field.get(null);
   }

   static GameHost startSignedIn() {
      GameHost host = new GameHost();
      host.start(true);
      for (int i = 0; i < 40 && !(GameApp.current.activity instanceof MainMenuScreen); i++) {
         host.waitFrames(60, 3000);
      }
      host.result(true);
      host.waitFrames(60, 10000);
      return host;
   }

   @Test
   public void a_leavingTheAppUploadsTheSaveAsSnapshotOne() throws Exception {
      GameHost host = startSignedIn();
      try {
         PlayGamesScoreJobTest.winFirstLevel(host);
         host.perform("home; wait 60");
         byte[] saved = savedGames().get("1");
         assertNotNull(saved);
         System.setProperty(SNAPSHOT, Base64.getEncoder().encodeToString(saved));
      } finally {
         host.close();
      }
   }

   @Test
   @Config(instrumentedPackages = "next.start") // another sandbox: the next start is a new process
   public void b_nextStartLoadsSnapshotOneBack() throws Exception {
      savedGames().put("1", Base64.getDecoder().decode(System.getProperty(SNAPSHOT)));
      GameHost host = new GameHost();
      try {
         host.start(true);
         for (int i = 0; i < 40 && !(GameApp.current.activity instanceof MainMenuScreen); i++) {
            host.waitFrames(60, 3000);
         }
         assertEquals(1, GameActivity.instance.levelState(0));
         host.result(true);
         host.waitFrames(60, 10000);
         assertEquals(2, GameActivity.instance.levelState(0));
      } finally {
         host.close();
      }
   }
}
