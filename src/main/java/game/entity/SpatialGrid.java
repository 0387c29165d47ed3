/*
 * Hashes integer cells (x, y, level) into 256 buckets of GridEntry chains and collects pairs of
 * objects that share a cell. findBucket resets a bucket stamped with an older frame and splices
 * its old chain onto the shared emptyBucket chain. addPairs walks one bucket and appends matching
 * object pairs to pairs, doubling the array when full. GameObject.tileId is shared between
 * addPairs, which writes the item's zOrder there, and Stage.queryCollisions, which writes its
 * query mark there.
 */
package game.entity;

import com.google.android.gms.internal.play_billing.g_2;
import mojo.Platform;
import net.brinevio.flt.MainActivity;

public final class SpatialGrid {
  public int stamp;
  /**
   * Both findBucket and Stage.queryCollisions reduce the cell hash modulo 256, so several cells
   * can share a bucket and readers must compare all three cell coordinates.
   */
  public final g_2[] buckets = new g_2[256];
  public int bucketLimit;
  public GameObject[] pairs;
  public GameObject[] primaryItems;
  public GameObject[] secondaryItems;
  public int frame;

  public SpatialGrid() {
    this.pairs = new GameObject[32];
    this.bucketLimit = 268435456;
    this.primaryItems = new GameObject[64];
    this.secondaryItems = new GameObject[64];
  }

  /**
   * Pairs item with each entry in the same cell whose tileId differs from item.zOrder, then sets
   * that tileId, so each partner is recorded once per zOrder value. The group test swaps the
   * 16-bit halves of item's packedState before ANDing: 0x00010002 becomes 0x00020001, which
   * matches a partner's 0x00000001.
   */
  public final void addPairs(final GameObject item, final g_2 bucket, final int cx, final int cy, final int cz) {
    int order = item.zOrder;
    GridEntry bucketNext = (GridEntry)bucket.b;
    while(bucketNext != null) {
      boolean sameCell = bucketNext.cellX == cx;
      if(sameCell) {
        sameCell = false;
        if(bucketNext.cellY == cy && bucketNext.cellZ == cz) {
          sameCell = true;
        }
      }
      if(sameCell) {
        GameObject e = (GameObject)bucketNext.item;
        if(order != e.tileId) {
          int maskA = item.packedState;
          int maskB = e.packedState;
          int sameGroup = (maskA << 16 | maskA >> 16 & '\uffff') & maskB;
          if(sameGroup != 0) {
            int otherZOrder = item.zOrder;
            e.tileId = otherZOrder;
            int idx = this.pairCount;
            GameObject[] pairs = this.pairs;
            int pairCapacity = pairs.length;
            if(idx == pairCapacity) {
              GameObject[] newArray = new GameObject[idx * 2];
              MainActivity activity = Platform.activity;
              System.arraycopy(pairs, 0, newArray, 0, idx);
              this.pairs = newArray;
            }
            GameObject[] pairs2 = this.pairs;
            int slot = this.pairCount;
            pairs2[slot + 0] = item;
            pairs2[slot + 1] = e;
            this.pairCount = slot + 2;
          }
        }
      }
      bucketNext = (GridEntry)bucketNext.next;
    }
  }

  /**
   * Returns the bucket for a cell and creates it on first use. Because << binds tighter than ^,
   * the hash is cx ^ cy ^ (cz << 24) with the sign bit cleared, so cell (3, 5, 5) gives
   * 0x05000006, which is bucket 6.
   */
  public final g_2 findBucket(final g_2[] buckets, final int cx, final int cy, final int cz) {
    int hash = (cx ^ cy ^ cz << 24) & Integer.MAX_VALUE;
    int bucketIndex = hash % 256;
    g_2 bucket = buckets[bucketIndex];
    if(bucket == null) {
      bucket = new g_2();
      bucket.a = this.frame;
      buckets[bucketIndex] = bucket;
    } else if(bucket.a != this.frame) {
      g_2 pool = SpatialGrid.emptyBucket;
      GridEntry nodeB = (GridEntry)bucket.b;
      if(nodeB != null) {
        GridEntry poolB = (GridEntry)pool.b;
        if(poolB == null) {
          pool.b = nodeB;
        } else {
          GridEntry s = (GridEntry)pool.c;
          s.next = nodeB;
        }
        pool.c = (GridEntry)bucket.c;
      }
      bucket.a = this.frame;
      bucket.b = null;
      bucket.c = null;
    }
    return bucket;
  }

  public static final com.google.android.gms.internal.play_billing.g_2 emptyBucket = new com.google.android.gms.internal.play_billing.g_2();
  public int pairCount;
  public static final int[] levelCountA = new int[9];
  public static final int[] levelCountB = new int[9];
}
