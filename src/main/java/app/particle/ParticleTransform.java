package app.particle;

import math.Affine2;
import math.Point2;

/**
 * The emitter reads scale and skew from here and takes atan2(skew, scale) as the parent angle in
 * spawn mode 0.
 */
public final class ParticleTransform {
    public float skew;
    public float top;
    public float left;
    public float right;
    public float bottom;
    public float offsetX;
    public float offsetY;
    public float scale = 1;

    public final Affine2 combinedMatrix = new Affine2();
    public final Affine2 inverseMatrix = new Affine2();
    public final Affine2 matrix = new Affine2();
    public final Affine2 worldMatrix = new Affine2();
    public final Affine2 inverseBaseMatrix = new Affine2();
    public final Affine2 baseMatrix = new Affine2();
    public final Affine2 normalMatrix = new Affine2();
    public final Point2 offsetVec = new Point2();
    public final Point2 positionVec = new Point2();
    public final Point2 lastOffsetVec = new Point2();
    public final Affine2 tempMatrix = new Affine2();

    // Sets the local matrix and recomposes worldMatrix and normalMatrix from it.
    public final void setMatrix(float x, float y, float scale, float skew, float originX, float originY) {
        this.scale = scale;
        this.skew = skew;
        combinedMatrix.setRotateScaleTranslate(x, y, scale, skew, originX, originY);
        // inverseMatrix and inverseBaseMatrix must be set first. Changing them later leaves the forward
        // matrices stale until the next setMatrix.
        worldMatrix.multiply(inverseMatrix, combinedMatrix);
        normalMatrix.multiply(inverseBaseMatrix, combinedMatrix);
    }

    // Stores the position and a copy shifted by the offset.
    public final void setPosition(float x, float y) {
        positionVec.x = x;
        positionVec.y = y;
        offsetVec.x = x;
        offsetVec.y = y;
        // The offset is read now, so changing offsetX or offsetY later needs another setPosition
        // to update ly.
        float newX = x + offsetX;
        float newY = y + offsetY;
        lastOffsetVec.x = newX;
        lastOffsetVec.y = newY;
    }
}
