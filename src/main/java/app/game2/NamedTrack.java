package app.game2;

import mojo.ByteReader;
import util.MathUtil;

/*
 * Named track: registered under the hash of its name so it can be looked up later, plus
 * a transform.
 */
public final class NamedTrack extends Track {
  public long nameKey;

  @Override
  public final void readFrom(ByteReader in) {
    String name = in.readAsciiString();
    long key = MathUtil.hashString(name);
    // The name is registered before the transform is read.
    GameScreen.longMap.put(key, this);
    nameKey = key;
    transform = (Transform) in.readNode(this);
  }
}
