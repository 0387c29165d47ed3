/*
 * Base track node that reads one transform through the reader, passing this track along, and maps
 * kind codes to the transform subclass to build. readChild records the kind on the new node before
 * reading it. Kinds 0x74 to 0x77 and 0x79 share FrameTransform, while 0x78, 0x7A, 0x7B and 0x7C
 * each have their own class.
 */
package app.game2;

import mojo.ByteReader;
import mojo.PoolNode;

/*
 * Track base: belongs to a joint and holds one transform. createChild builds the
 * transform subclass for a kind and reads it from the stream.
 */
public class Track extends PoolNode {
  public short index;
  public Transform transform;
  public Joint owner;
  public byte type;

  public Track() {}

  @Override
  public final PoolNode readChild(ByteReader in, int kind) {
    switch (kind) {
      case 0x74, 0x75, 0x76, 0x77, 0x79 -> {
        FrameTransform frameT = new FrameTransform();
        frameT.kind = (byte) kind;
        frameT.readFrom(in);
        return frameT;
      }
      case 0x78 -> {
        OffsetTransform offsetT = new OffsetTransform();
        offsetT.kind = (byte) kind;
        offsetT.readFrom(in);
        return offsetT;
      }
      case 0x7A -> {
        DataTransform dataT = new DataTransform();
        dataT.kind = (byte) kind;
        dataT.readFrom(in);
        return dataT;
      }
      case 0x7B -> {
        NoopTransform noopT = new NoopTransform();
        noopT.kind = (byte) kind;
        noopT.readFrom(in);
        return noopT;
      }
      case 0x7C -> {
        CurveTransform curveT = new CurveTransform();
        curveT.kind = (byte) kind;
        curveT.readFrom(in);
        return curveT;
      }
    }

    // Unknown kinds, such as 0x73, yield null rather than throwing.
    return null;
  }

  @Override
  public void readFrom(ByteReader in) {
    transform = (Transform) in.readNode(this);
  }
}
