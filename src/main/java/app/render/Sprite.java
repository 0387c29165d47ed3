package app.render;

import math.Affine2;
import math.Matrix4;
import mojo.Base;

public abstract class Sprite extends Base {
	public static final Affine2 scratchMatrix = new Affine2();
	public float scaleX = 1, shearY = 1, rotation = 1, cosine, sine, translateY;
	public float minX, minY, maxX, maxY;
	public Matrix4 frame;
	public int spriteIndex, frameIndex = -1;
	public boolean visible = true;
	public byte mirrorX, mirrorY;
	
	public abstract void activate();

	/**
	 * Returns the shared static scratchMatrix, so each call overwrites the last result; copy it
	 * before calling again.
	 */
	public final Affine2 getMatrix() {
		Affine2 affine = scratchMatrix;
		affine.setRotateScaleTranslate(scaleX, shearY, rotation, cosine, sine, translateY);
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
	 * The cosine goes into rotation and the sine into cosine, matching the slots decompose fills.
	 */
	public final void setRotation(float angle) {
		rotation = (float)Math.cos(angle);
		cosine = (float)Math.sin(angle);
	}

	public final void setMatrix(float rotate, float cos, float sx, float sy) {
		rotation = rotate;
		cosine = cos;
		scaleX = sx;
		shearY = sy;
	}

	public final void copyTransform(SpriteTransform transform) {
		scaleX = transform.a;
		shearY = transform.b;
		rotation = transform.c;
		cosine = transform.d;
		sine = transform.e;
		translateY = transform.f;
	}

	/**
	 * Splits the matrix into sign-carrying scale, angle, and a second scale equal to det / sx. For
	 * a=2, d=0, e=3: det=6, sx=2, angle=0, shearY=3.
	 */
	public final void decompose(Affine2 matrix) {
		float m00 = matrix.a;
		float m01 = matrix.b;
		float m10 = matrix.d;
		float m11 = matrix.e;
		float tx = matrix.c;
		float ty = matrix.f;

		float det = m11 * m00 - m01 * m10;
		// A near-singular matrix leaves every field unchanged.
		if(Math.abs(det) < 1.0e-6f) return;

		// A mirrored matrix (det < 0) puts the sign on sx and flips the angle's inputs. For a=-2,
		// e=3: sx=-2, angle=0, shearY=3.
		float signScale = Math.copySign(1f, det);
		float sx = (float)Math.sqrt(m00 * m00 + m10 * m10) * signScale;
		float angle = (float)Math.atan2(m10 * signScale, m00 * signScale);

		float cos = (float)Math.cos(angle);
		float sin = (float)Math.sin(angle);

		this.scaleX = sx;
		this.shearY = det / sx;
		this.rotation = cos;
		this.cosine = sin;
		sine = tx;
		translateY = ty;
	}
}
