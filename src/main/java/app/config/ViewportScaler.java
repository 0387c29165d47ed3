package app.config;

import math.Affine2;

import mojo.ByteReader;
import mojo.GameApp;
import mojo.PoolNode;
import mojo.SpriteQuad;

public final class ViewportScaler extends PoolNode
{
	public static ViewportScaler current;
	public final Affine2 transform;
	public SpriteQuad source;
	public float zoom;
	public int tick;
	public int elapsedTime;

	public ViewportScaler() {
		this.transform = new Affine2();
		this.zoom = 1.0f;
	}

	@Override
	public final void readFrom(final ByteReader byteReader) {
	}

	public final void updateZoom() {
		this.elapsedTime += GameApp.scaleMode;
		// Zoom swings between 1.0 and 1.2 over a period of 144000 units of elapsedTime.
		this.zoom = (float)Math.sin((this.elapsedTime % 144000) / 144000.0f * 6.2831855f) * 0.1f + 1.1f;
		this.applyTransform();
	}

	public final void applyTransform() {
		final float n = (float)GameApp.width;
		final float n2 = (float)GameApp.height;
		final float n3 = (float)this.source.width;
		final float n4 = (float)this.source.height;
		// Cover scaling: the larger ratio fills the screen and crops the overflow evenly on both
		// sides. source must be set first.
		final float max = Math.max(n / n3, n2 / n4) * this.zoom;
		this.transform.setScale(max, max);
		this.transform.tx = (n - n3 * max) / 2.0f;
		this.transform.ty = (n2 - n4 * max) / 2.0f;
	}
}
