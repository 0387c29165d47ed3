/*
 * Saves a game screen's settings and progress into bytes, restores them after a reset, and checks
 * that a damaged file is refused and that the stored progress block differs from its plain form.
 * setUp wires a fresh screen, save buffer and game activity into the static instances that
 * saveGame reads, with three levels and a player graph whose values sit in a scrambled bit store.
 */
package app.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.game.GameActivity;
import app.game.ItemData;
import app.io.ByteStream;
import game.entity.NodeGraph;
import mojo.Platform;
import org.junit.Before;
import org.junit.Test;

public class GameScreenSaveTest {

    GameScreen screen;
    GameActivity game;

    @Before
    public void setUp() {
        // Cleared so handles registered by an earlier test don't carry into this one.
        Platform.handleMap.clear();
        screen = new GameScreen();
        GameScreen.instance = screen;
        screen.saveBuffer = new SaveBuffer();
        game = new GameActivity();
        GameActivity.instance = game;
        game.saveSlot = 0x5a17c3e9;
        game.levels = new ItemData[] {new ItemData(), new ItemData(), new ItemData()};
        game.levelStates = new byte[3];
        NodeGraph graph = new NodeGraph();
        game.playerState = graph;
        Scrambler bits = graph.bits = new Scrambler();
        // Each next() hands out one slot index; keyIndex, mask and startIndex take the first
        // three, offset records the length reached so far, and eight more slots are reserved after
        // it.
        graph.keyIndex = bits.next();
        graph.mask = bits.next();
        graph.startIndex = bits.next();
        graph.offset = bits.length;
        for (int i = 0; i < 8; i++) {
            bits.next();
        }
    }

    /**
     * Runs saveGame and copies only the written part of the stream, bytes 0 up to position, since
     * the backing array can be longer.
     */
    byte[] save() {
        screen.saveGame();
        ByteStream out = screen.saveBuffer.stream;
        byte[] bytes = new byte[out.position];
        System.arraycopy(out.data, 0, bytes, 0, bytes.length);
        return bytes;
    }

    @Test
    public void settingsAndProgressComeBackFromTheSave() {
        GameScreen.flags = 0x1234;
        GameScreen.musicVolume = 37;
        GameScreen.effectVolume = 64;
        GameScreen.touchSensitivity = 12;
        GameScreen.progressA = 1;
        GameScreen.extraC = 300;
        NodeGraph graph = game.playerState;
        graph.bits.set(graph.keyIndex, 2);
        game.setLevelState(0, 2);
        game.setLevelState(1, 1);
        // Marking the save dirty also sets started, which the next line checks before saving.
        game.markSaveDirty();
        assertTrue(screen.started);
        byte[] bytes = save();

        GameScreen.flags = 0;
        GameScreen.musicVolume = 0;
        GameScreen.touchSensitivity = 50;
        GameScreen.extraC = 0;
        game.resetProgress();
        assertEquals(0, game.levelState(1));

        ByteStream in = screen.saveBuffer.parse(bytes);
        // The first byte of the parsed stream is read as an unsigned value, 0 to 255, and handed
        // to readSaveData along with the rest of the stream.
        screen.readSaveData(in, in.readByte() & 255);
        assertEquals(0x1234, GameScreen.flags);
        assertEquals(37, GameScreen.musicVolume);
        assertEquals(64, GameScreen.effectVolume);
        assertEquals(12, GameScreen.touchSensitivity);
        assertEquals(1, GameScreen.progressA);
        assertEquals(300, GameScreen.extraC);
        assertEquals(2, graph.getKind());
        assertEquals(2, game.levelState(0));
        assertEquals(1, game.levelState(1));
        // The restore also sets selectedLevel, to 1 with level 0 at state 2 and level 1 at state
        // 1.
        assertEquals(1, game.selectedLevel);
    }

    @Test
    public void aDamagedSaveIsRejected() {
        game.markSaveDirty();
        byte[] bytes = save();
        // Flipping only the lowest bit of the last byte is enough for parse to return null.
        bytes[bytes.length - 1] ^= 1;
        assertNull(screen.saveBuffer.parse(bytes));
        // The block is scrambled with the save key, so the plain words do not show in the file.
        byte[] plain = new byte[game.saveWriter.position];
        System.arraycopy(game.saveWriter.data, 0, plain, 0, plain.length);
        byte[] stored = new byte[plain.length];
        // The progress block is taken as the file's last plain.length bytes and compared with
        // saveWriter's unscrambled copy.
        System.arraycopy(bytes, bytes.length - plain.length, stored, 0, plain.length);
        assertFalse(java.util.Arrays.equals(plain, stored));
    }
}
