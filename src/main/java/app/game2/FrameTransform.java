package app.game2;

import mojo.ByteReader;

/*
 * Frame-reference transform: plain Transform components plus an index.
 */
public final class FrameTransform extends Transform {
  @Override
  public final void readFrom(ByteReader in) {
    // Base components come first in the stream; the index follows them.
    super.readFrom(in);
    index = (short) in.readShort();
  }
}
