package app.mesh;

import math.Vec4;
import mojo.GlProgramBase;
import mojo.RenderContext;

/**
 * Render context for the figure program that MeshBuilder draws with. Uniform 6 carries level,
 * the blend from 0 to 1 between the two end transforms of the run being drawn.
 */
public final class ModelCache extends RenderContext {
    public static ModelCache instance;
    public float level;
    public final Vec4 params = new Vec4();

    public ModelCache() {
        program = GlProgramBase.find("figure");
    }

    @Override
    public final void flush(int dirty) {
        if ((dirty & 0x40) != 0) {
            params.x = level;
            program.setUniformVec4(6, params);
        }
        super.flush(dirty);
    }

    @Override
    public final void enableAttributes() {
        super.enableAttributes();
        dirtyMask |= 0x40;
    }
}
