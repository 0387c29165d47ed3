/*
 * Render context for the "shockwave" program that uploads params to vec4 slot 6 and binds texture2
 * to unit 3 only when dirty bits 64 and 8 are set.
 */
package app.render;

import math.Vec4;
import mojo.GlProgramBase;
import mojo.RenderContext;
import mojo.Texture;

public final class ShockwaveEffect extends RenderContext {
	public final Vec4 params = new Vec4();
	public Texture texture2;

	public static ShockwaveEffect instance;

	public ShockwaveEffect() {
		program = GlProgramBase.find("shockwave");
	}

	@Override
	public final void flush(int dirty) {
		if ((dirty & 64) != 0) program.setUniformVec4(6, params);
		if ((dirty & 8) != 0) program.bindTexture(3, texture2);
		super.flush(dirty);
	}

	@Override
	public final void enableAttributes() {
		super.enableAttributes();
		// Re-enabling attributes sets bit 64 so params is uploaded again on the next flush.
		dirtyMask |= 64;
	}
}
