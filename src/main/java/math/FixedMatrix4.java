package math;

/**
 * A 4x4 matrix of 16.16 fixed-point ints (1 << 16 is 1.0), row by row.
 */
public final class FixedMatrix4 {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;
    public int m30, m31, m32, m33;
}
