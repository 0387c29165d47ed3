/*
 * Axis-aligned boxes: merging two, and bounding an affine-transformed rectangle.
 */
package math;

public final class Box {
    public float minX, minY, maxX, maxY;

    public final void union(Box a, Box b) {
        minX = Math.min(a.minX, b.minX);
        minY = Math.min(a.minY, b.minY);
        maxX = Math.max(a.maxX, b.maxX);
        maxY = Math.max(a.maxY, b.maxY);
    }

    /**
     * Maps the rectangle's centre through t and widens it by the absolute matrix terms times the
     * half-extents, which gives the tight box of the transformed corners; e.g. m00 0, m01 -1, m10
     * 1, m11 0 applied to (0,0)-(2,4) gives (-4,0)-(0,2).
     */
    public final void setFromTransformedRect(Affine2 t, float ox1, float oy1, float ox2, float oy2) {
        float m00 = t.m00, m01 = t.m01, m10 = t.m10, m11 = t.m11, tx = t.tx, ty = t.ty;
        float mx = (ox1 + ox2) * 0.5f, my = (oy1 + oy2) * 0.5f, hx = (ox2 - ox1) * 0.5f, hy = (oy2 - oy1) * 0.5f;

        float cx = m00 * mx + m01 * my + tx, cy = m10 * mx + m11 * my + ty;
        float wx = Math.abs(m00 * hx) + Math.abs(m01 * hy), wy = Math.abs(m10 * hx) + Math.abs(m11 * hy);

        minX = cx - wx; minY = cy - wy; maxX = cx + wx; maxY = cy + wy;
    }

    @Override public final String toString() { return "<Box " + minX + "," + minY + "," + maxX + "," + maxY + ">"; }
}
