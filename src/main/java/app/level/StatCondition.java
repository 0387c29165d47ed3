/*
 * A condition that sums counters and passes only when the total lies strictly between minValue and
 * maxValue. The sum adds an optional counter looked up by id to per-index counters picked by two
 * masks. Type 35 reads one set of Stage tables and every other type reads a second set.
 */
package app.level;

import mojo.ByteReader;

import util.MathUtil;
import game.entity.CounterHashMap;
import game.entity.Stage;

// Stat condition -- tests stat values.
public final class StatCondition extends Condition2 {
  public long statId;
  public int countA;
  public int countB;
  /**
   * The defaults span the whole short range, so missing bounds let nearly any score pass; a score
   * of 32767 still fails.
   */
  public short maxValue = 32767;
  public short minValue = -32768;

  @Override
  public final void readFrom(ByteReader reader) {
    // Four presence bits, in order: the id string, maxValue, minValue, and a minValue given
    // inclusively.
    int f = reader.readBits(4) << 1 >> 1;
    if ((f & 1) != 0) {
      statId = MathUtil.parseId(reader.readAsciiString());
    }
    f >>= 1;
    // Both masks are always read, between the id and the bounds, whatever the presence bits say.
    countA = reader.readBitSet();
    countB = reader.readBitSet();
    if (statId == 0 && countB == 0 && countA == 0) {
      // When nothing is chosen, countB falls back to a fixed default mask, so the condition still
      // counts something.
      countB = 1572849;
    }
    if ((f & 1) != 0) maxValue = (short) reader.readShort();
    f >>= 1;
    if ((f & 1) != 0) minValue = (short) reader.readShort();
    f >>= 1;
    // The value is stored one lower so that the exclusive test admits it: 3 becomes 2, and a score
    // of 3 passes. If both minimum bits are set, this one wins.
    if ((f & 1) != 0) minValue = (short) (reader.readShort() - 1);
  }

  @Override
  public final boolean evaluate() {
    if (type == 35) {
      return evaluateFlag();
    }
    return evaluateStat();
  }

  // Other types: sums the level counters.
  private boolean evaluateStat() {
    int score = 0;
    if (statId != 0) {
      CounterHashMap counters = Stage.emptyList;
      // A missing id adds 0.
      int index = counters.findLongSlot(statId);
      score = index >= 0 ? ((int[]) counters.values)[index] : 0;
    }
    int groups = countB;
    if (groups != 0) {
      int sum = 0;
      while (groups != 0) {
        // Example: countB 6 adds countByTier[1] and countByTier[2].
        int bit = groups & -groups;
        sum += Stage.countByTier[Integer.numberOfTrailingZeros(bit)];
        groups &= ~bit;
      }
      score += sum;
    }
    int types = countA;
    if (types != 0) {
      int sum = 0;
      while (types != 0) {
        int bit = types & -types;
        sum += Stage.countByKind[Integer.numberOfTrailingZeros(bit)];
        types &= ~bit;
      }
      score += sum;
    }
    // Both bounds are exclusive.
    return score < maxValue && score > minValue;
  }

  // Type 35: sums the overall counters.
  private boolean evaluateFlag() {
    int score = 0;
    if (statId != 0) {
      // Same shape as evaluateStat, but it reads keyCounts, tierTotals and groupCounts instead.
      CounterHashMap counters = Stage.keyCounts;
      int index = counters.findLongSlot(statId);
      score = index >= 0 ? ((int[]) counters.values)[index] : 0;
    }
    int groups = countB;
    if (groups != 0) {
      int sum;
      if (groups == 0) {
        sum = Stage.liveCount;
      } else {
        sum = 0;
        while (groups != 0) {
          int bit = groups & -groups;
          sum += Stage.tierTotals[Integer.numberOfTrailingZeros(bit)];
          groups &= ~bit;
        }
      }
      score += sum;
    }
    int types = countA;
    if (types != 0) {
      int sum = 0;
      while (types != 0) {
        int bit = types & -types;
        sum += Stage.groupCounts[Integer.numberOfTrailingZeros(bit)];
        types &= ~bit;
      }
      score += sum;
    }
    return score < maxValue && score > minValue;
  }
}
