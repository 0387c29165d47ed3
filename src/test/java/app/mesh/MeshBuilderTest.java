package app.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import math.Affine2;
import org.junit.Test;

public class MeshBuilderTest {
    @Test
    public void attachPointBlendsBetweenTheKeysOfItsSegment() {
        MeshBuilder part = new MeshBuilder();
        part.gridSize = 10;
        part.stripData = 0;
        // one attach point, its two keys at the start of attachTransforms
        part.attachData = 1 << 24;
        MeshBuilder.instanceBuffer = new int[10 * 7];
        for (int frame = 0; frame < 10; frame++) {
            // segment 0 runs from frame 0 to frame 10
            MeshBuilder.instanceBuffer[frame * 7 + 4] = 0 << 24 | 0 << 12 | 10;
        }
        // x, y, scaleX, scaleY, rotation, shear of each key
        MeshBuilder.attachTransforms = new float[] {0, 0, 1, 1, 0, 0, 8, 4, 3, 2, 0, 0};

        Affine2 m = part.sampleFrame(2.5F, 0, Affine2.IDENTITY);
        assertEquals(2F, m.tx, 1e-5F);
        assertEquals(1F, m.ty, 1e-5F);
        assertEquals(1.5F, m.m00, 1e-5F);
        assertEquals(1.25F, m.m11, 1e-5F);
        // a time past the last frame holds the end key
        m = part.sampleFrame(12F, 0, Affine2.IDENTITY);
        assertEquals(8F, m.tx, 1e-5F);
        assertEquals(3F, m.m00, 1e-5F);
        assertNull(part.sampleFrame(1F, 1, Affine2.IDENTITY));
    }
}
