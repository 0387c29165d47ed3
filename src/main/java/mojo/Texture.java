/*
 * Owns one GL texture name through a GlObject and records a phantom reference to the texture in
 * Platform.trackedResources, mapped to that GlObject, so the handle can still be reached after the
 * Texture itself is collected. wrapS and wrapT mirror the wrap parameters, start as CLAMP_TO_EDGE,
 * and the setters switch each of them to REPEAT once.
 */
package mojo;

import android.opengl.GLES20;

import java.lang.ref.PhantomReference;

import net.brinevio.flt.MainActivity;

public final class Texture {

	public final GlObject handle;

	public int wrapS, wrapT;

	public int widthPx, heightPx;

	public Texture() {
		super();
		this.handle = new GlObject(GlObject.RESOURCE_TEXTURE);
		MainActivity activity = Platform.activity;
		PhantomReference reference = new PhantomReference<>(this, Platform.referenceQueue);
		Platform.trackedResources.put(reference, this.handle);
		this.wrapS = GLES20.GL_CLAMP_TO_EDGE;
		this.wrapT = GLES20.GL_CLAMP_TO_EDGE;
	}

	@Override
	public final int hashCode() {
		// The hash is the GL name, which is 0 until a name is stored in the handle.
		return handle.handle;
	}

	public static void unbind() {
		// Leaves texture unit 0 active again after bind switched to unit 1.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0x0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	}

	public final void bind() {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle.handle);
	}

	public final void setWrapS() {
		// These setters only move to REPEAT; the cached value skips the GL calls once it is
		// already set.
		if (wrapS == GLES20.GL_REPEAT) {
			return;
		}
		wrapS = GLES20.GL_REPEAT;
		// glTexParameteri acts on the texture bound to the active unit, so the texture is bound
		// first and unbound afterwards.
		bind();
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		unbind();
	}

	public final void setWrapT() {
		if (wrapT == GLES20.GL_REPEAT) {
			return;
		}
		wrapT = GLES20.GL_REPEAT;
		bind();
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		unbind();
	}
}
