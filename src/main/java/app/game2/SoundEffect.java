/*
 * Reads and plays sound effects. readFrom links each effect into the registry and reserves a
 * contiguous run of the static slots array, packing the run start into the low 16 bits of packed
 * and its length from bit 24. It then sorts that run into three buckets by each slot's volume.
 * pickSlot returns an index within the run; play and createInstance add the run start to it to
 * reach the SoundSlot.
 */
package app.game2;

import mojo.ByteReader;
import mojo.GameApp;
import mojo.PoolNode;
import mojo.SoundSource;
import util.MathUtil;

/*
 * One sound effect: a pool of SoundSlot sources picked by chance and note bucket, with a
 * per-mode repeat rule and a minimum re-trigger interval.
 */
public final class SoundEffect extends PoolNode {
  public static final SoundSlot[] slots = new SoundSlot[1471];
  public static int totalSlots;
  public static SoundEffect registry;

  /**
   * Chance out of 256; the default passes every roll because the tested byte is at most 255.
   */
  public short chance = 256;
  public byte group = 2;
  public byte mode = (byte) 0;
  /**
   * Starts far enough back that the first play passes the re-trigger check.
   */
  public int lastPlayTime = -720000;
  public SoundEffect previous;
  public int lastIndex = -1;
  public int packed;
  public short baseNote = 100;
  public short noteStep = 1;
  /**
   * slotWeights holds a 16-bit slot count per bucket, and cumulativeWeights each bucket's start
   * offset in the run; bucket b sits at bits 16b.
   */
  public long slotWeights;
  public long cumulativeWeights;

  public SoundEffect() {}

  // Plays the effect with the given pan; slots with an instance limit play a fresh
  // instance unless the limit is reached.
  public static void play(float pan, int effectIndex) {
    SoundEffect effect = (SoundEffect) PoolNode.pool[effectIndex];
    int now = GameApp.sdkLevel;
    // A play within 48 of the last recorded GameApp.sdkLevel is dropped.
    if (now - effect.lastPlayTime < 48) {
      return;
    }
    int slot = effect.pickSlot();
    if (slot == -1) {
      return;
    }
    // The time is recorded before the instance limit check, so a play refused for the limit still
    // blocks the next 48.
    effect.lastPlayTime = now;
    SoundSlot sound = slots[(effect.packed & 65535) + slot];
    SoundSource source = sound.source;
    if (sound.maxInstances > 0) {
      if (source.getInstanceCount() >= sound.maxInstances) {
        return;
      }
      SoundSource instance = source.createInstance();
      instance.dispose();
      source = instance;
    }
    sound.addInstance(source);
    source.setPanning(pan);
    source.play();
  }

  // Creates an instance of the selected source for a caller; forces the instance's
  // priority and registers it on the slot.
  public final SoundSource createInstance() {
    // Unlike play, this skips the re-trigger gap and the instance limit and leaves lastPlayTime
    // unchanged; it returns null when no slot is chosen.
    int slot = pickSlot();
    if (slot == -1) {
      return null;
    }
    SoundSlot sound = slots[(packed & 65535) + slot];
    SoundSource instance = sound.source.createInstance();
    sound.addInstance(instance);
    instance.setPriority(4);
    return instance;
  }

  @Override
  public final void readFrom(ByteReader in) {
    previous = registry;
    registry = this;

    int flags = in.readBits(4) << 1 >> 1;
    if ((flags & 1) != 0) {
      // The byte is a percentage scaled to 256ths; e.g. 50 gives 128.
      chance = (short) (in.readByte() * 256 / 100);
    }
    flags >>= 1;
    if ((flags & 1) != 0) {
      group = (byte) in.readByte();
    }
    flags >>= 1;
    if ((flags & 1) != 0) {
      mode = (byte) in.readByte();
    }
    flags >>= 1;
    if ((flags & 1) != 0) {
      byte base = (byte) in.readByte();
      byte step = (byte) in.readByte();
      baseNote = (short) base;
      // Kept at least 1 so pickSlot never divides by zero.
      noteStep = (short) Math.max(step, 1);
    }
    int slotCount = in.readShort();
    if (slotCount == 0) {
      packed = 0;
      return;
    }
    int start = totalSlots;
    packed = (slotCount << 24) | start;
    totalSlots = start + slotCount;
    long weights = 0L;
    for (int i = 0; i < slotCount; i++) {
      SoundSlot entry = new SoundSlot();
      entry.group = group;
      entry.soundId = (short) in.readShort();
      flags = in.readBits(4) << 1 >> 1;
      if ((flags & 1) != 0) {
        entry.volume = (short) in.readByte();
      }
      flags >>= 1;
      if ((flags & 1) != 0) {
        entry.maxInstances = (short) in.readByte();
      }
      // The low byte holds the pitch curve count and the high byte the pan curve count; each stays
      // 1 unless that curve is read.
      entry.curveFlags = 257;
      flags >>= 1;
      if ((flags & 1) != 0) {
        int count = in.readShort();
        entry.curveFlags = (short) (entry.curveFlags & 65280 | count);
        entry.pitchCurve = SoundSlot.readCurve(in, count, -24);
      }
      flags >>= 1;
      if ((flags & 1) != 0) {
        int count = in.readShort();
        entry.curveFlags = (short) (entry.curveFlags & 255 | count << 8);
        entry.panCurve = SoundSlot.readCurve(in, count, -80);
      }
      slots[start + i] = entry;
      // volume selects the bucket, so it must be 0, 1 or 2 for the counts to land in the three
      // fields.
      weights += 1L << entry.volume * 16;
    }

    // Sort the slots into the three buckets given by their volume.
    slotWeights = weights;
    long prefix = 0L;
    long offsets = 0L;
    int occupied = 0;
    for (int bucket = 0; bucket < 3; bucket++) {
      int shift = bucket * 16;
      // Exclusive prefix sum: bucket counts 2, 0, 3 give start offsets 0, 2 and 2.
      prefix += offsets << shift;
      int count = (int) (weights >> shift) & 65535;
      offsets += count;
      occupied += Math.min(count, 1);
    }
    // With one occupied bucket, the run is already grouped. Otherwise writeHeads tracks each
    // bucket's next free position. An entry already inside its bucket's filled range is skipped;
    // any other entry goes to its bucket's head, and the entry it displaces is placed next, until
    // position i is written.
    if (occupied != 1) {
      long writeHeads = prefix;
      int i = 0;
      while (i < slotCount) {
        SoundSlot entry = slots[start + i];
        int bucket = entry.volume * 16;
        int usedSlots = (int) (writeHeads >> bucket) & 65535;
        int destination = (int) (prefix >> bucket) & 65535;
        if (i >= destination && i < usedSlots) {
          i++;
          continue;
        }
        while (true) {
          writeHeads += 1L << entry.volume * 16;
          SoundSlot previous = slots[start + usedSlots];
          slots[start + usedSlots] = entry;
          if (usedSlots != i) {
            entry = previous;
            usedSlots = (int) (writeHeads >> previous.volume * 16) & 65535;
          } else {
            break;
          }
        }
        i++;
      }
    }
    cumulativeWeights = prefix;
  }

  // Chooses a slot: applies the chance gate, picks the bucket from a random note relative
  // to the base note, then applies the repeat rule of the mode.
  public final int pickSlot() {
    // Bits 0-7 gate on chance, bits 8-15 choose the note, and bits 16-30 pick within the bucket.
    int roll = MathUtil.nextBits(31);
    int slotCount = packed >> 24;
    if (slotCount == 0 || (roll & 255) >= chance) {
      return -1;
    }
    // The note spans 0 to 99 before baseNote is subtracted; e.g. byte 128 gives 50, and with
    // baseNote 40 and noteStep 10 that leaves 10, which gives bucket 2.
    int note = ((roll >> 8) & 255) * 100 - 1;
    note /= 255;
    note -= baseNote;
    // -1 below the base note, 0 within the first step, 1 above it
    int clamped = ((note / noteStep - 1 >> 31) + 1) | note >> 31;
    int bucket = clamped + 1;
    roll >>= 16;
    int bucketSize = (int) (slotWeights >> bucket * 16) & 65535;
    int bucketBase = (int) (cumulativeWeights >> bucket * 16) & 65535;
    if (bucketSize == 0) {
      return -1;
    }
    int picked = roll & 65535;
    picked %= bucketSize;

    int last = lastIndex;
    int result = bucketBase + picked;
    // Mode 0 steps to the next slot in the bucket to avoid an immediate repeat when the bucket has
    // more than one slot. Mode 2 ignores the pick and cycles through the whole run starting at 0.
    // Other modes allow repeats.
    if (mode != 0) {
      if (mode == 2) {
        last++;
        result = last % slotCount;
      }
    } else if (result == last) {
      picked++;
      picked %= bucketSize;
      result = picked + bucketBase;
    }
    lastIndex = result;
    return result;
  }
}
