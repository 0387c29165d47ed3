/*
 * Unit tests that call OptionsScreen.handleEvent directly on the shared singleton, with a fresh
 * GameScreen and one player state wired into both game activities in setUp. Each test clears
 * screen.started first, so its final assertion shows that the handler marked the settings changed.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameActivity;
import app.game.GameActivity2;
import app.game2.GameScreen;
import app.game2.Scrambler;
import app.ui.Button;
import app.ui.Container2;
import game.entity.NodeGraph;
import org.junit.Before;
import org.junit.Test;

public class OptionsScreenTest {

    OptionsScreen options;
    GameScreen screen;
    NodeGraph player;

    @Before
    public void setUp() {
        screen = new GameScreen();
        GameScreen.instance = screen;
        options = OptionsScreen.INSTANCE;
        options.currentScreen = new Container2();
        screen.activity = options;
        player = new NodeGraph();
        // keyIndex and mask are both taken from the player's own Scrambler, and the same player
        // serves as both game.playerState and garage.grid.
        player.bits = new Scrambler();
        player.keyIndex = player.bits.next();
        player.mask = player.bits.next();
        GameActivity game = new GameActivity();
        game.playerState = player;
        GameActivity.instance = game;
        GameActivity2 garage = new GameActivity2();
        garage.grid = player;
        GameActivity2.instance = garage;
    }

    @Test
    public void touchSensitivitySliderStoresItsValueAndMarksTheSettingsDirty() {
        Button slider = new Button();
        slider.eventType = 16;
        screen.started = false;
        options.handleEvent(73, slider, null);
        assertEquals(73, GameScreen.touchSensitivity);
        assertTrue(screen.started);
    }

    @Test
    public void confirmingEasyModeSetsItsBitAndKeepsWhatWasBought() {
        // Value 2 at keyIndex gives getKind() 2; after confirming, bit 24 is set and getKind()
        // still reads 2.
        player.bits.set(player.keyIndex, 2);
        options.exitButton = new PromptScene();
        screen.started = false;
        options.handleEvent(0, options.exitButton, Boolean.TRUE);
        assertEquals(1 << 24, player.bits.get(player.keyIndex) & 1 << 24);
        assertEquals(2, player.getKind());
        assertTrue(screen.started);
    }
}
