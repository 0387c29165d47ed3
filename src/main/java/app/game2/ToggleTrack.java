package app.game2;

import mojo.ByteReader;

/*
 * Toggle track: a transform plus an optional byte that is read and ignored.
 */
public final class ToggleTrack extends Track {
  @Override
  public final void readFrom(ByteReader in) {
    transform = (Transform) in.readNode(this);
    int flags = in.readBits(1) << 1 >> 1;
    char hasFrame = (flags & 1) == 0 ? '\u0000' : '\u0001';
    if (hasFrame != 0) {
      in.readByte();
    }
  }
}
