/*
 * Holds up to 16 six-float contact records, which Path.intersects writes through addCommand.
 */
package math;

public final class PathBuffer {

    public final float[] data = new float[16 * 6];
    public int size = 0;

    public final void addCommand(int type, int curve, int vertex) { data[(size++) * 6] = (type << 24) | (curve << 16) | vertex; }

    public static final Point2 sharedHelper = new Point2();
}
