package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.game.GameActivity;
import app.game2.GameScreen;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import app.io.ByteStream;
import mojo.EventListener;
import mojo.GameApp;
import mojo.Platform;
import mojo.audio.SoundManager;
import net.brinevio.flt.GameHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The options job from the start: OPTIONS on the main menu, at 1280x720 (see GameHost). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsJobTest {
   final GameHost host = new GameHost();

   @After
   public void tearDown() {
      host.close();
   }

   static float volume(int usage) throws Exception {
      Field field = SoundManager.class.getDeclaredField("globalVolume");
      field.setAccessible(true);
      return ((float[]) field.get(null))[usage];
   }

   void startAtMainMenu() {
      host.start(true);
      for (int i = 0; i < 60 && !(GameApp.current.activity instanceof MainMenuScreen); i++) {
         host.waitFrames(30, 10000);
      }
   }

   @Test
   public void settingsReachTheAudioPromptsAnswerAndTheValuesComeBackAtTheNextStart() throws Exception {
      startAtMainMenu();
      GameActivity game = GameActivity.instance;
      game.levelStates[1] = 2;
      List<Integer> billingEvents = new ArrayList<>();
      Platform.getBillingManager().addListener(new EventListener() {
         @Override
         public void handleEvent(int event, Object source, Object data) {
            billingEvents.add(event);
         }
      });

      host.perform("tap 1095 340; wait 60");
      assertSame(OptionsScreen.INSTANCE, GameApp.current.activity);
      // Restore purchases reaches the billing service, which answers (open failed or restored), and nothing is owned.
      host.perform("tap 640 570; wait 30");
      assertFalse(billingEvents.isEmpty());
      assertEquals(0, game.playerState.getKind());
      // The pause-button toggle asks first; YES sets its bit and the row shows the other text.
      host.perform("tap 640 624; wait 60");
      assertTrue(GameApp.current.activity instanceof PromptScene);
      host.perform("tap 1176 643; wait 60");
      assertSame(OptionsScreen.INSTANCE, GameApp.current.activity);
      assertEquals(1 << 24, game.playerState.bits.get(game.playerState.keyIndex) & 1 << 24);
      assertEquals(app.data.StringTable.getString(79, 0), OptionsScreen.INSTANCE.toggleItem.text);
      // Reset progress asks too; YES clears the levels and goes to the main menu.
      host.perform("tap 640 678; wait 60; tap 1176 643; wait 60");
      assertEquals(0, game.levelStates[1]);
      assertSame(MainMenuScreen.INSTANCE, GameApp.current.activity);

      // The music slider dragged past its right end stops at 100; the effects minus button gives 0.
      host.perform("tap 1095 340; wait 60; drag 530 130 1270 130; tap 234 268; wait 5");
      assertEquals(SoundManager.computeUIVolume(100), volume(0), 0f);
      assertEquals(SoundManager.computeUIVolume(0), volume(1), 0f);
      host.perform("back; wait 60");
      assertSame(MainMenuScreen.INSTANCE, GameApp.current.activity);
      // The Play Games sign-in that the main menu started is left with Back; then the app is left.
      host.result(false);
      host.close();

      // Closing wrote the save; the start's own reader (GameScreen.initGame's) takes the values back from it.
      GameScreen.musicVolume = GameScreen.effectVolume = 50;
      byte[] saved = java.nio.file.Files.readAllBytes(host.activity.getFileStreamPath("0").toPath());
      ByteStream stream = GameScreen.instance.saveBuffer.parse(saved);
      GameScreen.instance.readSaveData(stream, stream.readByte() & 255);
      assertEquals(100, GameScreen.musicVolume);
      assertEquals(0, GameScreen.effectVolume);
   }
}
