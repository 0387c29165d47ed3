package app.game2;

import mojo.ByteReader;

/*
 * Data transform: plain Transform components plus four shorts and a byte array.
 */
public final class DataTransform extends Transform {
  public short left;
  public short top;
  public short width;
  public short height;
  public byte[] pixelData;

  @Override
  public final void readFrom(ByteReader in) {
    super.readFrom(in);
    // Order is left, top, width, height, then bytes. pixelData length comes from the stream and is
    // not checked against width and height.
    left = (short) in.readShort();
    top = (short) in.readShort();
    width = (short) in.readShort();
    height = (short) in.readShort();
    pixelData = in.readBytes();
  }
}
