package app.game2;

import mojo.ByteReader;

/*
 * Packed track: a transform plus an optional initial value and an optional set of 4-bit
 * entries packed into an int.
 */
public final class PackedTrack extends Track {
  public int bits;
  public short initial;
  public short bitCount;

  @Override
  public final void readFrom(ByteReader in) {
    transform = (Transform) in.readNode(this);
    int flags = in.readBits(2) << 1 >> 1;
    if ((flags & 1) != 0) {
      initial = (short) in.readShort();
    }
    // Example: count 5 gives 3 bytes filling bits 0-23.
    if ((flags & 2) != 0) {
      int count = in.readCount();
      // ceil(count * 4 / 8) bytes, packed into an int at 8 bits each
      int byteCount = (count * 4 + 7) / 8;
      int packed = 0;
      for (int i = 0; i < byteCount; i++) {
        packed |= (in.readByte() & 255) << i * 8;
      }
      // Holds the number of 4-bit entries, not bits.
      bitCount = (short) count;
      bits = packed;
    }
  }
}
