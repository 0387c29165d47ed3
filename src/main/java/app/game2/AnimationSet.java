/*
 * Reads an animation set from a stream: a base time, a table of tracks, then joints that split
 * that table into consecutive runs. Each track is either a back-reference to an object already in
 * the reader's table or a new node read inline. Each joint claims the next trackCount tracks in
 * order and gives each one a link back to the joint and its position within that joint.
 */
package app.game2;

import game.entity.GameObject;
import math.Matrix4;
import mojo.ByteReader;
import mojo.GameApp;
import mojo.PoolNode;

/*
 * A set of tracks and the joints that own them, read from a content stream.
 */
public final class AnimationSet extends GameObject {
  public int baseTime;
  public Joint[] joints;
  public Track[] tracks;

  @Override
  public final void readFrom(ByteReader in) {
    baseTime = in.readInt();

    int trackCount = in.readShort();
    tracks = new Track[trackCount];
    for (int i = 0; i < trackCount; i++) {
      int ref = in.readShort();
      PoolNode node;
      if ((0x8000 & ref) == 0) {
        node = in.objects[ref];
      } else {
        // High bit set: a new node of type (ref & 0x7fff) follows inline.
        node = GameApp.current.getScene(ref & 0x7fff);
        node.readFrom(in);
      }
      // A node that is not a Track makes this cast throw ClassCastException.
      tracks[i] = (Track) node;
    }

    int jointCount = in.readShort();
    joints = new Joint[jointCount];
    // Running position in tracks; the joints' trackCount values must not sum past the table size,
    // or the ownership loop below indexes past the array.
    int track = 0;
    for (int index = 0; index < jointCount; index++) {
      Joint joint = new Joint();
      joint.jointIndex = index;
      joint.animation = this;
      joint.visible = in.readByte() != 0;
      joint.layer = (byte) in.readByte();
      joint.firstTrack = (short) track;
      joint.trackCount = (short) in.readShort();

      // Seven presence bits, lowest first: offsetX, offsetY, weight, flags, scaleX, scaleY,
      // matrix; e.g. 0b0010001 reads only offsetX and scaleX, and absent fields keep the Joint
      // defaults.
      int flags = in.readBits(7) << 1 >> 1;
      if ((flags & 1) != 0) {
        joint.offsetX = in.readFloat();
      }
      flags >>= 1;
      if ((flags & 1) != 0) {
        joint.offsetY = in.readFloat();
      }
      flags >>= 1;
      if ((flags & 1) != 0) {
        joint.weight = in.readShort();
      }
      flags >>= 1;
      if ((flags & 1) != 0) {
        joint.flags = in.readInt();
      }
      flags >>= 1;
      if ((flags & 1) != 0) {
        joint.scaleX = in.readFloat();
      }
      flags >>= 1;
      if ((flags & 1) != 0) {
        joint.scaleY = in.readFloat();
      }
      flags >>= 1;
      if ((flags & 1) != 0) {
        Matrix4 matrix = new Matrix4();
        joint.matrix = matrix;
        Transform.readMatrix(in, matrix);
      }

      for (int t = 0; t < joint.trackCount; t++) {
        Track owned = tracks[track];
        owned.owner = joint;
        owned.index = (short) t;
        track++;
      }

      joints[index] = joint;
    }
  }
}
