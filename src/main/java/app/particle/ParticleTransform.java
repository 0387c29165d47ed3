package app.particle;

import math.Affine2;
import math.Point2;

/**
 * The emitter reads scale and skew from here and takes atan2(skew, scale) as the parent angle in
 * spawn mode 0.
 */
public final class ParticleTransform {
    public float skew;
    public float rotation;
    public float w;
    public float h;
    public float alpha;
    public float offsetX;
    public float offsetY;
    public float scale = 1;

    public final Affine2 spatialX = new Affine2();
    public final Affine2 poseInverse = new Affine2();
    public final Affine2 modelForwardX = new Affine2();
    public final Affine2 poseForward = new Affine2();
    public final Affine2 modelInverse = new Affine2();
    public final Affine2 modelForwardY = new Affine2();
    public final Affine2 modelForward = new Affine2();
    public final Point2 lx = new Point2();
    public final Point2 lt = new Point2();
    public final Point2 ly = new Point2();
    public final Affine2 tempMatrix = new Affine2();

    // Sets the local matrix and recomposes poseForward and modelForward from it.
    public final void setMatrix(float x, float y, float scale, float skew, float originX, float originY) {
        this.scale = scale;
        this.skew = skew;
        spatialX.setRotateScaleTranslate(x, y, scale, skew, originX, originY);
        // poseInverse and modelInverse must be set first. Changing them later leaves the forward
        // matrices stale until the next setMatrix.
        poseForward.multiply(poseInverse, spatialX);
        modelForward.multiply(modelInverse, spatialX);
    }

    // Stores the position and a copy shifted by the offset.
    public final void setPosition(float x, float y) {
        lt.x = x;
        lt.y = y;
        lx.x = x;
        lx.y = y;
        // The offset is read now, so changing offsetX or offsetY later needs another setPosition
        // to update ly.
        float newX = x + offsetX;
        float newY = y + offsetY;
        ly.x = newX;
        ly.y = newY;
    }
}
