package app.game2;

import mojo.ByteReader;

/*
 * Curve transform: plain components, two ignored flag bits, then two float arrays.
 */
public final class CurveTransform extends Transform {
  public float[] curveX;
  public float[] curveY;

  @Override
  public final void readFrom(ByteReader in) {
    super.readFrom(in);
    // Bits consumed only to keep the stream aligned.
    in.readBits(2);
    curveX = in.readFloatArray();
    curveY = in.readFloatArray();
  }
}
