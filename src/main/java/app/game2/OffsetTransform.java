package app.game2;

import mojo.ByteReader;

/*
 * Offset transform: plain Transform components plus an index and two optional bytes that
 * are read and ignored.
 */
public final class OffsetTransform extends Transform {
  @Override
  public final void readFrom(ByteReader in) {
    super.readFrom(in);
    index = (short) in.readShort();
    // Both optional bytes are consumed only to stay aligned with the stream.
    int flags = in.readBits(2) << 1 >> 1;
    if ((flags & 1) != 0) {
      in.readByte();
    }
    if ((flags & 2) != 0) {
      in.readByte();
    }
  }
}
