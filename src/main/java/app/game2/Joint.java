/*
 * Holds per-joint data filled in by AnimationSet.readFrom, including the run of the set's tracks
 * it owns.
 */
package app.game2;

import math.Matrix4;
import mojo.Base;

/*
 * A joint of an AnimationSet, owning trackCount of its tracks starting at firstTrack.
 */
public final class Joint extends Base {
  public boolean visible;
  public byte layer;
  public AnimationSet animation;
  public int jointIndex;
  public Matrix4 matrix;
  public float offsetX;
  public float offsetY;
  /**
   * Scale and weight default to 1 and keep that value when the joint's presence bit is clear.
   */
  public float scaleX = 1.0F;
  public float scaleY = 1.0F;
  public int flags;
  public int weight = 1;
  public short firstTrack;
  public short trackCount;

  public Joint() {}

  public final float computeOffset(float base, float value) {
    float offset = this.offsetX;
    return androidx.activity.f_2.a(1.0F, scaleX, value, base + offset);
  }
}
