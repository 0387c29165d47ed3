package app.game2;

import mojo.ByteReader;

/*
 * No-op transform: plain Transform components plus a throwaway short array.
 */
public final class NoopTransform extends Transform {
  @Override
  public final void readFrom(ByteReader in) {
    super.readFrom(in);
    // Read only to advance past the array.
    in.readShortArray();
  }
}
