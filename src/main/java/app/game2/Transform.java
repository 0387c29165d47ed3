/*
 * Reads the components shared by the transform subclasses here: optional scale, rotation, draw
 * order and blend, a required translation, a visibility bit and an optional matrix. Each subclass
 * reader calls this first and then reads its own fields, so this layout comes before every
 * subclass's extra data in the stream.
 */
package app.game2;

import math.Affine2;
import math.Matrix4;
import mojo.ByteReader;
import mojo.PoolNode;

/*
 * Transform node: scale, rotation, translation, draw order and blend mode, with an
 * optional 4x3 matrix. Subclasses read extra data after these components.
 */
public abstract class Transform extends PoolNode {
  public static final Affine2 scratchMatrix = new Affine2();
  /**
   * Shared buffer reused by each readMatrix call, so its contents hold only until the next call.
   */
  public static final float[] scratchFloats = new float[12];

  public boolean visible = true;
  public short index;
  public byte kind;
  public byte blend;
  public float scaleX = 1.0F;
  public float scaleY = 1.0F;
  public float sinAngle;
  public float cosAngle = 1.0F;
  public float tx;
  public float ty;
  public int zOrder = -1;
  public Matrix4 matrix;

  public Transform() {}

  // Reads a short, then twelve big-endian floats into the matrix.
  public static void readMatrix(ByteReader in, Matrix4 matrix) {
    in.readShort();
    int pos = in.pos;
    byte[] data = in.data;
    // The position moves past the 48 matrix bytes before decoding, because decoding reads straight
    // from the backing array.
    in.pos = pos + 12 * 4;

    float[] values = scratchFloats;
    for (int i = 0; i < values.length; i++) {
      int j = pos + i * 4;
      int bits = data[j + 0] << 24
          | (data[j + 1] & 255) << 16
          | (data[j + 2] & 255) << 8
          | (data[j + 3] & 255) << 0;
      values[i + 0] = Float.intBitsToFloat(bits);
    }

    matrix.setFromArray(values);
  }

  @Override
  public void readFrom(ByteReader in) {
    // Eight presence bits, lowest first: a discarded short, scaleX, scaleY, angle, zOrder, blend,
    // hidden, matrix.
    int flags = in.readBits(8) << 1 >> 1;
    if ((flags & 1) != 0) {
      in.readShort();
    }
    flags >>= 1;
    if ((flags & 1) != 0) {
      scaleX = in.readFloat();
    }
    flags >>= 1;
    if ((flags & 1) != 0) {
      scaleY = in.readFloat();
    }
    flags >>= 1;
    if ((flags & 1) != 0) {
      float angle = in.readFloat();
      // The angle is read in degrees and stored as cosine and sine; e.g. 90 gives cos near 0 and
      // sin 1.
      angle = (float) Math.toRadians(angle);
      cosAngle = (float) Math.cos(angle);
      sinAngle = (float) Math.sin(angle);
    }
    tx = in.readFloat();
    ty = in.readFloat();
    flags >>= 1;
    if ((flags & 1) != 0) {
      zOrder = in.readInt();
    }
    flags >>= 1;
    if ((flags & 1) != 0) {
      blend = (byte) in.readByte();
    }
    flags >>= 1;
    // A set bit hides the node; a clear bit leaves it visible.
    visible = (flags & 1) == 0;
    int matrixFlag = flags >> 1 & 1;
    if (matrixFlag != 0) {
      matrix = new Matrix4();
      readMatrix(in, matrix);
    }
  }
}
