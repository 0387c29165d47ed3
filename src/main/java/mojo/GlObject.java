/*
 * Owns one GL object name of a fixed kind and deletes it with the GLES20 call that matches that
 * kind, using GlRenderer.tmpNames as the one-element name array.
 */
package mojo;

import android.opengl.GLES20;

public final class GlObject extends NativeResource {

	public static final int RESOURCE_FRAME_BUFFER = 0;
	public static final int RESOURCE_VERTEX_BUFFER = 1;
	public static final int RESOURCE_TEXTURE = 2;

	public final int kind;
	public int handle;

	public GlObject(int kind) {
		super();
		this.kind = kind;
	}

	@Override
	public final void release() {
		switch (kind) {
			case RESOURCE_FRAME_BUFFER:
				// A zero handle means there is nothing to delete, and resetting it to zero makes a
				// second release do nothing.
				if (handle != 0) {
					int[] names = GlRenderer.tmpNames;
					names[0] = handle;
					GLES20.glDeleteFramebuffers(1, names, 0);
					handle = 0;
				}
				break;
			case RESOURCE_VERTEX_BUFFER:
				if (handle != 0) {
					int[] names = GlRenderer.tmpNames;
					names[0] = handle;
					GLES20.glDeleteBuffers(1, names, 0);
					handle = 0;
				}
				break;
			// Any kind other than frame buffer or vertex buffer is deleted as a texture.
			default:
				if (handle != 0) {
					int[] names = GlRenderer.tmpNames;
					names[0] = handle;
					GLES20.glDeleteTextures(1, names, 0);
					handle = 0;
				}
				break;
		}
	}
}
