/*
 * Reads up to ten optional level values plus two floats it does not keep, recording in mask which
 * values were present. Applying it writes each present value into the current Stage. Only then
 * does it update the level bounds and call onStart on every live actor.
 */
package app.level;

import mojo.ByteReader;

import game.entity.Actor;
import game.entity.GameObject;
import game.entity.GameWorld2;
import game.entity.Stage;
import math.Affine2;

// Level event: applies stat overrides to the current level.
public final class StatModifier extends PooledAction {
  public int mask;
  public int hp;
  public int maxHp;
  public int atk;
  public int def;
  public int spd;
  public int range;
  public int cooldown;
  public int duration;
  public int flags;

  @Override
  public final void readFrom(ByteReader reader) {
    // Twelve presence bits are consumed lowest first. The first eight fill the fields in order and
    // set mask bits 1 through 128.
    int m = reader.readBits(12) << 1 >> 1;
    if ((m & 1) != 0) { mask |= 1; hp = reader.readShort(); }
    m >>= 1;
    if ((m & 1) != 0) { mask |= 2; maxHp = reader.readShort(); }
    m >>= 1;
    if ((m & 1) != 0) { mask |= 4; atk = reader.readShort(); }
    m >>= 1;
    if ((m & 1) != 0) { mask |= 8; def = reader.readShort(); }
    m >>= 1;
    if ((m & 1) != 0) { mask |= 16; spd = reader.readShort(); }
    m >>= 1;
    if ((m & 1) != 0) { mask |= 32; range = reader.readShort(); }
    m >>= 1;
    if ((m & 1) != 0) { mask |= 64; cooldown = reader.readShort(); }
    m >>= 1;
    if ((m & 1) != 0) { mask |= 128; duration = reader.readShort(); }
    m >>= 1;
    // ~(b - 1) equals -b, so byte 1 gives flag 2 and byte 0 gives nothing; the result is OR'ed in.
    // The ninth presence bit sets mask 512 and the tenth sets mask 256.
    if ((m & 1) != 0) { mask |= 512; flags = ~(reader.readByte() - 1) & 2 | flags; }
    m >>= 1;
    if ((m & 1) != 0) { mask |= 256; flags = ~(reader.readByte() - 1) & 1 | flags; }
    m >>= 1;
    // The floats are read only to keep the stream position.
    if ((m & 1) != 0) { mask |= 1024; reader.readFloat(); }
    m >>= 1;
    if ((m & 1) != 0) { mask |= 2048; reader.readFloat(); }
  }

  @Override
  public final void apply(Object entity, Affine2 transform) {
    Stage stage = GameWorld2.level;
    if ((mask & 1) != 0) stage.startY = hp;
    // maxHp seeds all four vertical values, and the later atk, def and spd writes override single
    // ones. Example: maxHp 100 with atk 80 leaves pivotY at 80 and the other three at 100.
    if ((mask & 2) != 0) { stage.groundY = maxHp; stage.pivotY = maxHp; stage.lowerBound = maxHp; stage.upperBound = maxHp; }
    if ((mask & 4) != 0) stage.pivotY = atk;
    if ((mask & 8) != 0) stage.lowerBound = def;
    if ((mask & 16) != 0) stage.upperBound = spd;
    if ((mask & 32) != 0) stage.ceilingY = range;
    if ((mask & 128) != 0) stage.jumpSpeed = duration;
    if ((mask & 64) != 0) stage.gravity = cooldown;
    // Each flag bit is copied rather than OR'ed, so it can clear the stage bit as well as set it.
    if ((mask & 256) != 0) stage.flags = (stage.flags & ~1) | (flags & 1);
    if ((mask & 512) != 0) stage.flags = (stage.flags & ~2) | (flags & 2);

    GameWorld2.instance.getClass();

    // Reset callbacks on all live entities
    GameWorld2.updateLevelBounds();
    // This runs after every stage field is written, so the updated bounds and the actors' onStart
    // both see the new values.
    for (GameObject obj = GameWorld2.instance.collectLive(); obj != null; obj = obj.linkA) {
      if (obj instanceof Actor) {
        ((Actor) obj).onStart();
      }
    }
  }
}
