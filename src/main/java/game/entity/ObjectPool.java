/*
 * Holds a pool's storage: a 32-entry int slot array, four VertexBuffer blocks, shifts from
 * trailing zeros of MathUtil.nextPowerOfTwo for sizes 16 and 4096, and a fixed limit.
 */
package game.entity;

import mojo.VertexBuffer;
import util.MathUtil;

public final class ObjectPool {
  public Object slots;
  /// Bit shifts of the small and large block sizes.
  public int smallShift;
  public int largeShift;
  public Object blocks;
  public int limit;

  public ObjectPool(int capacity) {
    this.slots = new int[32];

    this.smallShift = Integer.numberOfTrailingZeros(MathUtil.nextPowerOfTwo(16));
    this.largeShift = Integer.numberOfTrailingZeros(MathUtil.nextPowerOfTwo(4096));
    this.blocks = new VertexBuffer[4];
    this.limit = 8338;
  }
}
