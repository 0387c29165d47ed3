package app.particle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.mesh.Atlas;
import java.nio.ByteBuffer;
import mojo.ByteReader;
import mojo.SpriteQuad;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpriteBatchTest {
    private SpriteBatch batch;

    @Before
    public void readEffect() {
        // Cell 1 is 32x48 at (64, 32) on page 1, which is 256x128.
        Atlas atlas = new Atlas();
        atlas.cellBounds = new short[] {0, 0, 16, 16, 64, 32, 32, 48};
        atlas.cellIndex = new short[] {0, 1};
        atlas.cellRects = new short[] {128, 128, 256, 128};
        atlas.quads = new SpriteQuad[] {new SpriteQuad(), new SpriteQuad()};
        ParticleEmitter.sharedTexture = atlas;
        ParticleEmitter.tempInts = new int[1024];
        // Frames 0 to 59, one emitter on cell 1 split into 2 rows, every optional field left out:
        // rate 30 per 720 ticks, life 30 frames, speed 0.
        ByteBuffer data = ByteBuffer.allocate(64);
        data.put((byte) 0).putShort((short) 59).put((byte) 0).putShort((short) 1);
        data.putShort((short) 1).put((byte) 2).put((byte) 0).put((byte) 1);
        data.putShort((short) 30).putShort((short) 30).putFloat(0F);
        ByteReader reader = new ByteReader(data.array(), 0, data.position());
        reader.bits = new int[] {0, 0};
        batch = new SpriteBatch();
        batch.readFrom(reader);
    }

    @Test
    public void readFromCutsTheTextureRowFromTheAtlasCell() {
        ParticleEmitter emitter = batch.sprites[0];
        assertEquals(64 / 256F, emitter.zDepth, 1e-6F);
        assertEquals(32 / 128F, emitter.uStart, 1e-6F);
        assertEquals(96 / 256F, emitter.vStart, 1e-6F);
        assertEquals(56 / 128F, emitter.uEnd, 1e-6F);
        // half the cell width and half a row height around the pivot
        assertEquals(-16F, emitter.uScale, 0F);
        assertEquals(-12F, emitter.vScale, 0F);
        assertEquals(16F, emitter.uOffset, 0F);
        assertEquals(12F, emitter.vOffset, 0F);
        // one row down the page is 24 of its 128 pixels
        assertEquals(24 / 128F, emitter.fadeStep, 1e-6F);
    }

    @Test
    public void particlesAreEmittedAtTheRateAndRetiredAfterTheirLife() {
        batch.viewport = new ParticleTransform();
        batch.prepare(0, 1, false);
        ParticleEmitter emitter = batch.sprites[0];
        // 24 ticks at 30 per 720 ticks make one particle
        for (int i = 0; i < 10; i++) {
            assertTrue(batch.advance(24, true, 1F));
        }
        assertEquals(10, emitter.liveCount);
        // Each lives 720 ticks; at 720 ticks the first has not yet expired.
        for (int i = 0; i < 20; i++) {
            batch.advance(24, false, 1F);
        }
        assertEquals(10, emitter.liveCount);
        for (int i = 0; i < 15; i++) {
            batch.advance(24, false, 1F);
        }
        assertEquals(0, emitter.liveCount);
        assertFalse(batch.moved);
    }
}
