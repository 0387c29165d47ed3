package app.render;

import math.Affine2;
import math.Matrix4;
import mojo.Base;

public abstract class Sprite extends Base {
	public static final Affine2 scratchMatrix = new Affine2();
	public float scaleX = 1, scaleY = 1, cos = 1, sin, x, y;
	public float minX, minY, maxX, maxY;
	public Matrix4 frame;
	public int drawFlags, color = -1;
	public boolean active = true;
	public byte layer, alpha;
	
	public abstract void activate();

	/**
	 * Returns the shared static scratchMatrix, so each call overwrites the last result; copy it
	 * before calling again.
	 */
	public final Affine2 getMatrix() {
		Affine2 affine = scratchMatrix;
		affine.setRotateScaleTranslate(scaleX, scaleY, cos, sin, x, y);
		return affine;
	}

	/**
	 * Zero-width or zero-height bounds never hit. Edges that only touch still count as a hit
	 * because the tests are strict.
	 */
	public final boolean intersects(float left, float top, float right, float bottom) {
		return (minX != maxX && minY != maxY) && !(minX > right || maxX < left || minY > bottom || maxY < top);
	}

	/**
	 * With allowEqual false, degenerate bounds are tested like any other.
	 */
	public final boolean intersectsBounds(float left, float top, float right, float bottom, boolean allowEqual) {
		return (!allowEqual || (minX != maxX && minY != maxY)) && !(minX > right || maxX < left || minY > bottom || maxY < top);
	}

	/**
	 * The cosine goes into cos and the sine into sin, matching the slots decompose fills.
	 */
	public final void setRotation(float angle) {
		cos = (float)Math.cos(angle);
		sin = (float)Math.sin(angle);
	}

	public final void setMatrix(float rotate, float cos, float sx, float sy) {
		this.cos = rotate;
		this.sin = cos;
		scaleX = sx;
		scaleY = sy;
	}

	public final void copyTransform(Sprite transform) {
		scaleX = transform.scaleX;
		scaleY = transform.scaleY;
		cos = transform.cos;
		sin = transform.sin;
		x = transform.x;
		y = transform.y;
	}

	/**
	 * Splits the matrix into sign-carrying scale, angle, and a second scale equal to det / sx. For
	 * a=2, d=0, e=3: det=6, sx=2, angle=0, scaleY=3.
	 */
	public final void decompose(Affine2 matrix) {
		float m00 = matrix.m00;
		float m01 = matrix.m01;
		float m10 = matrix.m10;
		float m11 = matrix.m11;
		float tx = matrix.tx;
		float ty = matrix.ty;

		float det = m11 * m00 - m01 * m10;
		// A near-singular matrix leaves every field unchanged.
		if(Math.abs(det) < 1.0e-6f) return;

		// A mirrored matrix (det < 0) puts the sign on sx and flips the angle's inputs. For a=-2,
		// e=3: sx=-2, angle=0, scaleY=3.
		float signScale = Math.copySign(1f, det);
		float sx = (float)Math.sqrt(m00 * m00 + m10 * m10) * signScale;
		float angle = (float)Math.atan2(m10 * signScale, m00 * signScale);

		float cos = (float)Math.cos(angle);
		float sin = (float)Math.sin(angle);

		this.scaleX = sx;
		this.scaleY = det / sx;
		this.cos = cos;
		this.sin = sin;
		x = tx;
		y = ty;
	}
}
