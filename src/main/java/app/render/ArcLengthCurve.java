/*
 * Moves a point along a chain of cubic Bezier segments by distance rather than by curve parameter.
 * setKnots stores the knot distances and control points and loads segment 0. Each advanceTo call
 * then picks the segment holding the clamped distance and reloads its polynomial through
 * loadSegment when the segment changes. It then integrates with speedAt to turn the remaining
 * distance into a parameter, leaving the position, its change since the last call and the tangent
 * in public fields. advanceTo relies on setKnots having run first.
 */
package app.render;

public final class ArcLengthCurve {
    /**
     * Distance range covered by the curve, copied from the first and last knot; advanceTo clamps
     * its input to it.
     */
    public float maxX, minX;
    /**
     * Distance at which each segment starts; consecutive entries bound one segment, so n knots
     * give n - 1 segments.
     */
    public float[] xKnots;
    public float ax;
    public float ay;
    public float bx;
    /**
     * Index of the segment whose polynomial is loaded; advanceTo also uses it as the first probe
     * of its search.
     */
    public int segment;
    /**
     * Distance into the current segment already converted into param; loadSegment resets both to
     * 0.
     */
    public float residual;
    public float param;
    /**
     * Set to the knot count, so the last valid segment index is segmentCount - 2.
     */
    public int segmentCount;
    public float by;
    public float startX;
    public float startY;
    /**
     * -1 when setKnots was asked to mirror, else 1; it multiplies every x control point.
     */
    public float sign;
    public float lastX;
    public float lastY;
    /**
     * Position change produced by the latest advanceTo, zero right after setKnots.
     */
    public float dxStep;
    public float dyStep;
    public float dx;
    public float dy;
    public float cx;
    public float cy;
    /**
     * Derivative of the curve at param, an unnormalised tangent.
     */
    public float vx;
    public float vy;
    /**
     * Control points as x,y pairs, six floats per segment plus the final end point.
     */
    public float[] coefficients;

    public final void advanceTo(float t) {
        // Out-of-range requests stick to the ends of the curve.
        float x = Math.min(Math.max(t, minX), maxX);

        int probe = segment;
        int seg = segmentCount - 1;

        search:
        {
            // At or past the end the last segment is used: with 4 knots seg starts at 3 and drops
            // to 2.
            if (x >= maxX) {
                seg--;
            } else {
                int low = 0;
                if (!(x <= minX)) {
                    float[] knots = this.xKnots;
                    // binary search that starts at the current segment
                    while (true) {
                        // Trace with knots {0,10,25,40}, current segment 0 and x = 30: probe 0
                        // sets low to 0, probe 1 sets low to 1, probe 2 satisfies 25 <= 30 < 40,
                        // so segment 2 is chosen.
                        if (x < knots[probe]) {
                            seg = probe;
                        } else {
                            if (!(x >= knots[probe + 1])) {
                                seg = probe;
                                break search;
                            }
                            low = probe;
                        }
                        probe = (low + seg) / 2;
                    }
                }
                // Reached only when x is at or below minX, because the search loop leaves only
                // through the labelled break.
                seg = 0;
            }
        }

        // Reloading resets residual and param, so a segment change restarts the integration from
        // that segment's start.
        if (segment != seg) {
            segment = seg;
            loadSegment(seg);
        }

        float knot = this.xKnots[seg];
        float residual = this.residual;
        float param = this.param;
        float target = x - knot;
        // Only the distance not yet converted is integrated, split into four equal steps; with
        // target 6 and residual 2 each step covers 1 unit. A negative step moves param backwards
        // within the same segment.
        float step = (target - residual) / 4.0f;

        // Runge-Kutta steps that convert arc length into the curve parameter
        for (int i = 1; i <= 4; i++) {
            float speedAtParam = speedAt(param);
            float step1 = step / speedAtParam;
            float step2 = step / speedAt(step1 / 2f + param);
            float step3 = step / speedAt(step2 / 2f + param);
            float step4 = step / speedAt(param + step3);
            // Each iteration solves dparam/ds = 1/speed, weighting the four slope estimates 1, 2,
            // 2, 1.
            param += ((step2 + step3) * 2f + step1 + step4) / 6f;
        }

        // Storing target lets the next call in the same segment integrate only the difference.
        this.residual = target;
        this.param = param;

        float s2 = param * param;
        float s3 = s2 * param;
        // Power-basis evaluation a*p^3 + b*p^2 + c*p + d on each axis.
        float resultX = cx * param + (bx * s2 + ax * s3) + dx;
        float resultY = cy * param + (by * s2 + ay * s3) + dy;
        // Measured from the previous result, which setKnots seeds with the first control point.
        dxStep = resultX - lastX;
        dyStep = resultY - lastY;
        lastX = resultX;
        lastY = resultY;
        vx = bx * 2.0f * param + ax * 3.0f * s2 + cx;
        vy = by * 2.0f * param + ay * 3.0f * s2 + cy;
    }

    // Converts the segment's Bezier control points into cubic polynomial coefficients;
    // neighbouring segments share their end points.
    public final void loadSegment(int segIndex) {
        // Reads eight floats from offset, so coefficients needs at least segIndex*6 + 8 entries.
        int offset = segIndex * 6;
        float sign = this.sign;
        float[] coefficients = this.coefficients;
        float x0 = coefficients[offset] * sign;
        float y0 = coefficients[offset + 1];
        float x1 = coefficients[offset + 2] * sign;
        float y1 = coefficients[offset + 3];
        float x2 = coefficients[offset + 4] * sign;
        float y2 = coefficients[offset + 5];
        float x3 = sign * coefficients[offset + 6];
        float y3 = coefficients[offset + 7];

        float x1Times3 = x1 * 3.0f;
        float x2Times3 = x2 * 3.0f;
        // Bernstein to power-basis conversion: a = -P0 + 3P1 - 3P2 + P3, b = 3P0 - 6P1 + 3P2, c =
        // 3(P1 - P0), d = P0.
        this.ax = -x0 + x1Times3 - x2Times3 + x3;
        float y1Times3 = y1 * 3.0f;
        float y2Times3 = y2 * 3.0f;
        this.ay = -y0 + y1Times3 - y2Times3 + y3;
        this.bx = x0 * 3.0f - x1 * 6.0f + x2Times3;
        this.by = 3.0f * y0 - y1 * 6.0f + y2Times3;
        this.cx = x0 * -3.0f + x1Times3;
        this.cy = -3.0f * y0 + y1Times3;
        this.dx = x0;
        this.dy = y0;
        // The new segment's integration starts from parameter 0 at distance 0.
        this.residual = 0.0f;
        this.param = 0.0f;
    }

    public final void setKnots(float[] xKnots, float[] coefficients, boolean flipX) {
        this.xKnots = xKnots;
        this.coefficients = coefficients;
        float sign = flipX ? -1.0f : 1.0f;
        this.sign = sign;
        int lastIndex = xKnots.length - 1;
        this.minX = xKnots[0];
        this.maxX = xKnots[lastIndex];
        // Counts knots, not segments.
        this.segmentCount = lastIndex + 1;
        // The first control point becomes both the start and the previous position, so the first
        // dxStep is measured from it.
        float startX = sign * coefficients[0];
        float startY = coefficients[1];
        this.startX = startX;
        this.startY = startY;
        this.dxStep = 0.0f;
        this.dyStep = 0.0f;
        this.lastX = startX;
        this.lastY = startY;
        this.segment = 0;
        loadSegment(0);
    }

    public final float speedAt(float t) {
        float t2 = t * t;
        // Derivative of the cubic, 3a t^2 + 2b t + c per axis; its length is the distance
        // travelled per unit parameter, which advanceTo divides by.
        float dx = (this.ax * 3.0f * t2) + (2.0f * this.bx * t) + this.cx;
        float dy = (3.0f * this.ay * t2) + (2.0f * this.by * t) + this.cy;
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }
}
