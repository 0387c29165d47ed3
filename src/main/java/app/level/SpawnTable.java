package app.level;

import mojo.ByteReader;

import com.android.billingclient.api.ObjectList;
import game.entity.GameWorld2;
import game.entity.Stage;
import math.Affine2;
import app.config.Settings;
import androidx.activity.RangeReader;
import app.game2.GameUtils;

// Per-level enemy spawn table.
public final class SpawnTable extends Instruction {
  public int mask;
  public SpawnEntry[] entries;
  public int minRange;
  public int maxRange;
  public ObjectList pool2;

  @Override
  public final void readFrom(ByteReader reader) {
    mask = reader.readBitSet();
    // Zero means bits 0 to 20, all 21 of them.
    if (mask == 0) mask = 0x1FFFFF;
    int count = reader.readShort();
    if (count > 0) {
      entries = new SpawnEntry[count];
      for (int i = 0; i < entries.length; i++) {
        SpawnEntry entry = new SpawnEntry();
        entry.id = (short) reader.readByte();
        int spawnX = reader.readShort();
        Settings settings = GameUtils.settings;
        // spawnX is scaled by 720/30, which is 24; spawnX 5 gives a center of 120.
        int center = spawnX * 720 / 30;
        int range = RangeReader.readRange(reader, 720, 30);
        // The entry covers center ± range, for example 120 ± 10 giving 110..130.
        entry.minRange = center - range;
        entry.maxRange = center + range;
        entry.conditions = readConditions(reader);
        entries[i] = entry;
      }
    }
  }

  @Override
  public final void apply(Object entity, Affine2 transform) {
    Stage stage = GameWorld2.level;
    stage.getClass();
    minRange = 0;
    maxRange = 0;

    // A table with no entries clears the slots instead of registering itself.
    SpawnTable table = entries != null ? this : null;

    int maskBits = mask;
    // The pool is keyed by the lowest set mask bit; it is reused and cleared on each apply.
    int lowBit = Integer.numberOfTrailingZeros(maskBits & -maskBits);
    ObjectList[] particleEmitters = Stage.particleEmitters;
    ObjectList pool = particleEmitters[lowBit];
    if (pool == null) {
      pool = new ObjectList(32, 4);
      particleEmitters[lowBit] = pool;
    }
    pool.clear();
    pool2 = pool;

    // Each set bit of the mask points its enemyTypes slot at this table; bit 4 fills slot 4.
    while (maskBits != 0) {
      int bit = maskBits & -maskBits;
      int index = Integer.numberOfTrailingZeros(bit);
      Stage.enemyTypes[index] = table;
      maskBits &= ~bit;
    }
  }
}
