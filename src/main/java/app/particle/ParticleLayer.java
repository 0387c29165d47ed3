/*
 * Holds the particle shader's uniform values and uploads only those whose dirty bit is set, then
 * lets the base flush handle the rest. Each bit index equals its uniform slot, from bit 6 (slot 6)
 * through bit 14 (slot 14).
 */
package app.particle;

import math.Vec4;
import mojo.GlProgram;
import mojo.RenderContext;

public final class ParticleLayer extends RenderContext {
    public static ParticleLayer instance;
    public int particleCount;
    public int renderLayer;
    public final Vec4 timeStampPosition = new Vec4();
    public final Vec4 tintA = new Vec4();
    public final Vec4 offsetRadius = new Vec4();
    public final Vec4 scaleSpin = new Vec4();
    public final Vec4 extent = new Vec4();
    public final Vec4 tintB = new Vec4();
    public final Vec4 timeStampScale = new Vec4();

    public ParticleLayer() {
        // The program is looked up by name once, at construction.
        program = GlProgram.find("particles");
    }

    @Override public final void flush(int dirtyBits) {
        if ((dirtyBits & 0x80) != 0) program.setUniformVec4(7, timeStampPosition);
        if ((dirtyBits & 0x100) != 0) program.setUniformVec4(8, tintA);
        // Count and layer are ints sent through the colour setter.
        if ((dirtyBits & 0x40) != 0) program.setUniformColor(6, particleCount);
        if ((dirtyBits & 0x2000) != 0) program.setUniformColor(13, renderLayer);
        if ((dirtyBits & 0x4000) != 0) program.setUniformVec4(14, timeStampScale);
        if ((dirtyBits & 0x200) != 0) program.setUniformVec4(9, offsetRadius);
        if ((dirtyBits & 0x400) != 0) program.setUniformVec4(10, scaleSpin);
        if ((dirtyBits & 0x1000) != 0) program.setUniformVec4(12, extent);
        if ((dirtyBits & 0x800) != 0) program.setUniformVec4(11, tintB);
        super.flush(dirtyBits);
    }

    /**
     * Runs the base setup first, then sets bits 6 through 14, so the next flush re-sends all nine
     * particle uniforms.
     */
    @Override public final void enableAttributes() {
        super.enableAttributes();
        // mark all particle uniforms for upload
        dirtyMask |= 0x7fc0;
    }
}
