/*
 * Checks that selectSegment picks from path the five-short record whose length best fits a
 * distance, and loads that record's frame and scale into the beam's lines.
 */
package game.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.mesh.MeshBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomingMissile2Test {
    @Test
    public void beamTakesTheSegmentWhoseLengthFitsTheDistanceBest() {
        MeshBuilder.parts = new MeshBuilder[8];
        MeshBuilder.parts[3] = new MeshBuilder();
        MeshBuilder.parts[4] = new MeshBuilder();
        HomingMissile2 beam = new HomingMissile2();
        // frame, scale %, length, min %, max % (-1 is 65535)
        beam.path = new short[] {3, 50, 100, 0, -1, 4, 200, 300, 0, -1};

        // 290 is 290% of segment 0 but 96% of segment 1
        assertEquals(5, beam.selectSegment(290.0F));
        // The result is the chosen record's offset in path, 5 for the second record; its scale 200
        // becomes scaleX 2.0.
        assertEquals(5, beam.segmentIndex);
        assertSame(MeshBuilder.parts[4], beam.mainLine.frameSet);
        assertEquals(2.0F, beam.secondaryLine.scaleX, 1e-5F);
    }
}
