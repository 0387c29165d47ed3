/*
 * Reads a layer mask and a list of spawn options, each with a count, a delay window and
 * conditions. Applying it resets countdown and nextTime and takes the member list for the mask's
 * lowest index from Stage.tierLists, creating that list on first use. It then stores itself in
 * Stage.tierConfigs at every index in the mask.
 */
package app.level;

import mojo.ByteReader;

import com.android.billingclient.api.y_2;
import game.entity.GameWorld2;
import game.entity.Stage;
import math.Affine2;
import androidx.activity.f_2;
import app.game2.GameUtils;

// Per-level enemy spawn table.
public final class SpawnTable extends Instruction {
  public int mask;
  public SpawnEntry[] options;
  public int countdown;
  public int nextTime;
  public y_2 members;

  @Override
  public final void readFrom(ByteReader reader) {
    mask = reader.readBitSet();
    // Zero is replaced by all 21 low indices. This also keeps the mask non-zero, which apply
    // relies on to find a lowest bit below 32.
    if (mask == 0) mask = 0x1FFFFF;
    int count = reader.readShort();
    if (count > 0) {
      options = new SpawnEntry[count];
      for (int i = 0; i < options.length; i++) {
        SpawnEntry entry = new SpawnEntry();
        entry.count = (short) reader.readByte();
        int spawnX = reader.readShort();
        // The short is multiplied by 720 before dividing by 30, so 5 gives 120; with a range of 24
        // the window runs from 96 to 144.
        int center = spawnX * 720 / 30;
        int range = f_2.c(reader, 720, 30);
        entry.minDelay = center - range;
        entry.maxDelay = center + range;
        entry.condition = readConditions(reader);
        options[i] = entry;
      }
    }
  }

  @Override
  public final void apply(Object entity, Affine2 transform) {
    Stage stage = GameWorld2.level;
    stage.getClass();
    countdown = 0;
    nextTime = 0;

    // Without options, null is stored and those slots are cleared.
    SpawnTable table = options != null ? this : null;

    int maskBits = mask;
    int lowBit = Integer.numberOfTrailingZeros(maskBits & -maskBits);
    y_2[] particleEmitters = Stage.tierLists;
    y_2 pool = particleEmitters[lowBit];
    if (pool == null) {
      pool = new y_2(32, 4);
      particleEmitters[lowBit] = pool;
    }
    // Tables with the same lowest bit share this list, and applying any one of them calls d() on
    // it.
    pool.d();
    members = pool;

    while (maskBits != 0) {
      int bit = maskBits & -maskBits;
      int index = Integer.numberOfTrailingZeros(bit);
      Stage.tierConfigs[index] = table;
      maskBits &= ~bit;
    }
  }
}
