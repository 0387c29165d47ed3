/*
 * Keyframed curve read from a ByteReader: ascending short knots, stride floats per knot and an
 * interpolation mode. evaluate clamps a time to the knot range, finds its segment with findSegment
 * and writes stride blended components into the static tempValues. tempValues is shared by every
 * instance and holds 8 floats, so stride can be at most 8. valueAt returns one value per knot,
 * ignoring stride. Both methods start their search from cachedIndex and store the found segment
 * back into it, so readFrom must run first.
 */
package math;

import androidx.activity.f_2;
import mojo.ByteReader;
import mojo.PoolNode;

public final class SplineCurve extends PoolNode {

    public short[] knots;
    public float[] values;
    public int stride, mode;

    public int minKnot, maxKnot, cachedIndex;

    public static final float[] tempValues = new float[8];


    @Override
    public final void readFrom(ByteReader buf) {
        knots = buf.readShortArray();
        values = buf.readFloatArray();
        stride = buf.readByte();
        mode = buf.readByte();
        int last = knots.length - 1;
        minKnot = knots[0];
        maxKnot = knots[last];
        // The search starts at the middle segment; e.g. four knots give last 3 and index 1. At
        // least two knots are needed, since findSegment returns last - 1.
        cachedIndex = last >> 1;
    }


    public final void evaluate(float elapsed) {
        final float clamped = Math.min(Math.max(elapsed, minKnot), maxKnot);
        // The segment is found from the truncated time, while frac uses the clamped float.
        int index = (cachedIndex = findSegment((int) clamped, cachedIndex));
        final float frac;
        { final short lo = knots[index], hi = knots[index + 1]; frac = (clamped - lo) / (hi - lo); }
        switch (mode) {
            case 0 -> { // Linear
                final int stride = this.stride;
                for (int i = 0, o = index * stride; i < stride; i++, o++)
                    tempValues[i] = f_2.a(values[o + stride], values[o], frac, values[o]);
            }
            case 1 -> { // Blend towards the following segment
                final int stride = this.stride;
                final int last = (knots.length - 1) * stride;
                for (int i = 0, o = index * stride; i < stride; i++, o++) {
                    // The index clamp keeps the look-ahead on the last knot's component; e.g.
                    // stride 2, four knots, index 2 and i 1 give o 5, and min(7, 9) is 7.
                    final float p0 = values[o], p1 = values[o + stride], p2 = values[Math.min(last + i, stride * 2 + o)];
                    final float a = f_2.a(p1, p0, frac, p0);
                    final float b = f_2.a(frac, 1f, p2 - p1, p1);
                    final float sq = frac * frac;
                    tempValues[i] = b * sq + (1f - sq) * a;
                }
            }
            case 2 -> { // Cubic
                final int stride = this.stride;
                final int last = (knots.length - 1) * stride;
                for (int i = 0, o = index * stride; i < stride; i++, o++) {
                    final float p0 = values[o], p1 = values[o + stride];
                    // prev clamps to the first knot's component when index is 0.
                    final float prev = values[Math.max(i, o - stride)];
                    final float a = values[Math.min(last + i, stride * 2 + o)] - p1 - prev + p0;
                    final float sq = frac * frac;
                    tempValues[i] = (p1 - prev) * frac + ((prev - p0 - a) * sq + a * frac * sq) + p0;
                }
            }
            case 3 -> { // Constant / Step
                final int stride = this.stride;
                final int base = index * stride;
                // Holds the segment's start values until the next knot.
                for (int i = 0; i < stride; i++) tempValues[i] = values[base + i];
            }
            case 4 -> { // Cosine
                final int stride = this.stride;
                // Eases frac over half a cosine period: frac 0, 0.25, 0.5 and 1 give 0, about
                // 0.146, 0.5 and 1.
                final float eased = (1f - (float) Math.cos(frac * 3.1415927f)) * 0.5f;
                for (int i = 0, o = index * stride; i < stride; i++, o++)
                    tempValues[i] = f_2.a(values[o + stride], values[o], eased, values[o]);
            }
        }
    }

    /**
     * Bisects around guess for the segment with knots[i] <= value < knots[i+1], with ends clamped
     * to 0 and last - 1; e.g. knots 0,10,20,30, value 25 and guess 1: 25 >= 20 sets min to 1, and
     * guess 2 fits.
     */
    public final int findSegment(final int value, int guess) {
        final int last = knots.length - 1;
        if (value >= maxKnot) return last - 1;
        if (value <= minKnot) return 0;
        int min = 0, max = last;
        while (true) {
            if (value < knots[guess]) max = guess;
            else if (value >= knots[guess + 1]) min = guess;
            else return guess;
            guess = (min + max) / 2;
        }
    }

    public final float valueAt(float elapsed) {
        final int t = (int) elapsed;
        int last = knots.length - 1;
        // Times out of range return the end values; inside the range, values is indexed by knot
        // number alone, ignoring stride.
        if (t <= minKnot) return values[0];
        if (t >= maxKnot) return values[last];
        int min = 0, max = last;
        int guess = cachedIndex;
        while (true) {
            final short a = knots[guess];
            if (t < a) max = guess;
            else {
                final short b = knots[guess + 1];
                if (t < b) {
                    cachedIndex = guess;
                    return f_2.a(values[guess + 1], values[guess], (elapsed - a) / (b - a), values[guess]);
                }
                min = guess;
            }
            guess = (min + max) / 2;
        }
    }
}
