package app.game2;

import mojo.ByteReader;
import util.MathUtil;

/*
 * Track with a delay and an optional name hash; type 0x72 adds an optional start and end
 * frame.
 */
public final class ColorTrack extends Track {
  public long nameHash;
  public short delay;
  public short startFrame;
  public short endFrame;

  @Override
  public final void readFrom(ByteReader in) {
    transform = (Transform) in.readNode(this);
    delay = (short) in.readShort();
    int flags = in.readBits(1) << 1 >> 1;
    if ((flags & 1) != 0) {
      String name = in.readAsciiString();
      nameHash = MathUtil.hashString(name);
    }
    if (type == 0x72) {
      flags = in.readBits(2) << 1 >> 1;
      if ((flags & 1) != 0) {
        startFrame = (short) in.readByte();
      }
      char hasEnd = (flags & 0x2) == 0 ? '\u0000' : '\u0001';
      if (hasEnd != 0) {
        endFrame = (short) in.readShort();
      }
    }
  }
}
