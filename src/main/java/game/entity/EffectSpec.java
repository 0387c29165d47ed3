/*
 * Describes a one-shot bundle of optional parts (a sound, an event trigger, a drawn sprite, a
 * Bullet and an Effect) and spawns it into GameWorld2.instance. readFields, reached through
 * fromStream, fills only the parts whose presence bit is set, and any id left at -1 makes every
 * spawn method skip that part. spawnAt places the parts at a sprite's origin and copies the
 * sprite's orientation. spawnOnActor places them at a local point and attaches the Bullet and
 * Effect to an actor. spawnSimple uses raw world coordinates. All three act in the same order:
 * sound, trigger, drawn sprite, Bullet, Effect.
 */
package game.entity;

import app.render.AnimationPlayer;
import app.render.Sprite;
import math.Affine2;
import mojo.ByteReader;

public final class EffectSpec {
   /**
    * readFields indexes this table with a raw byte, so only indices 0 to 12 are valid and any
    * other value throws ArrayIndexOutOfBoundsException; the defaults of effectDuration and
    * spriteDuration equal entries 11 and 12.
    */
   public static final int[] FADE_TABLE = new int[]{4096, 4096, 8192, 10240, 12288, 16384, 20480, 21760, 24576, 28672, 32768, 36864, 40960};
   /**
    * readFields can set only bit 0. In the spawn methods, bit 0 is passed on as the weight and
    * draw argument, and bit 1, which only spawnAt's extraFlags can add, silences the sound.
    */
   public short flags;
   public short soundId = (short)-1;
   public short flashId = (short)-1;
   public short shakeId = (short)-1;
   public short effectId = (short)-1;
   public int effectDuration = 36864;
   public short spriteId = (short)-1;
   public short spriteRepeat = (short)1;
   /**
    * Percentage applied to the caller's scale, so 100 keeps it unchanged.
    */
   public short spriteScale = (short)100;
   public int spriteDuration = 40960;

   /**
    * extraFlags are ORed with spec.flags, so a caller can add bit 1 to mute the sound or bit 0 to
    * mark the spawned parts. A null spec does nothing, but the sprite must be non-null whenever
    * spec is.
    */
   public static void spawnAt(EffectSpec spec, int extraFlags, Sprite sprite) {
      if(spec != null) {
         int flagBits = extraFlags | spec.flags;
         int flagBit = flagBits & 1;
         Affine2 matrix = sprite.getMatrix();
         // The world position is the sprite's matrix applied to its local origin.
         float x = matrix.transformX(0.0F, 0.0F);
         float y = matrix.transformY(0.0F, 0.0F);
         GameWorld2 context = GameWorld2.instance;
         if(spec.soundId != -1 && (flagBits & 2) == 0) {
            GameWorld2.playSound(x, y, spec.soundId);
         }

         if(spec.flashId != -1) {
            context.applyEventTrigger(spec.flashId);
         }

         if(spec.shakeId != -1) {
            GameWorld2.drawSprite(x, y, spec.shakeId, flagBit);
         }

         if(spec.effectId != -1) {
            Bullet bullet = Bullet.create(x, y, sprite.scaleX, sprite.scaleY, spec.effectId, spec.effectDuration);
            bullet.weight = flagBit;
            AnimationPlayer pose = bullet.shape;
            pose.cos = sprite.cos;
            pose.sin = sprite.sin;
            context.addSprite(bullet);
         }

         if(spec.spriteId != -1) {
            // Example: spriteScale 150 with sprite.scaleX 2 gives the Effect a scaleX of 1.5 × 2 =
            // 3.0.
            float scale = (float)spec.spriteScale / 100.0F;
            Effect effect = Effect.obtain(spec.spriteId, x, y, scale * sprite.scaleX, scale * sprite.scaleY, spec.spriteDuration, spec.spriteRepeat);
            effect.weight = flagBit;
            Sprite pose = effect.particleSprite;
            pose.cos = sprite.cos;
            pose.sin = sprite.sin;
            context.addSprite(effect);
         }

      }
   }

   /**
    * Unlike spawnAt, bit 0 of the flags is not forwarded: the shake draw and both spawned sprites
    * get 0. The local point is mapped through the sprite's matrix to give the start position.
    * rotation and cosine are copied as given into the pose's cos and sin.
    */
   public static void spawnOnActor(EffectSpec spec, Actor actor, Sprite sprite, float localX, float localY, float rotation, float cosine, boolean attach) {
      if(spec != null) {
         int flagBits = spec.flags | 0;
         Affine2 matrix = sprite.getMatrix();
         float x = matrix.transformX(localX, localY);
         float y = matrix.transformY(localX, localY);
         GameWorld2 context = GameWorld2.instance;
         if(spec.soundId != -1 && (flagBits & 2) == 0) {
            GameWorld2.playSound(x, y, spec.soundId);
         }

         if(spec.flashId != -1) {
            context.applyEventTrigger(spec.flashId);
         }

         if(spec.shakeId != -1) {
            GameWorld2.drawSprite(x, y, spec.shakeId, 0);
         }

         if(spec.effectId != -1) {
            Bullet bullet = Bullet.create(x, y, sprite.scaleX, sprite.scaleY, spec.effectId, spec.effectDuration);
            bullet.attachTo(actor, sprite, attach);
            bullet.weight = 0;
            // The offsets keep the unmapped local point rather than the world x and y, and they
            // are set after attachTo.
            bullet.offsetX = localX;
            bullet.offsetY = localY;
            AnimationPlayer pose = bullet.shape;
            pose.cos = rotation;
            pose.sin = cosine;
            context.addSprite(bullet);
         }

         if(spec.spriteId != -1) {
            float scale = (float)spec.spriteScale / 100.0F;
            Effect effect = Effect.obtain(spec.spriteId, x, y, sprite.scaleX * scale, scale * sprite.scaleY, spec.spriteDuration, spec.spriteRepeat);
            effect.attachTo(actor, sprite, attach);
            effect.weight = 0;
            effect.offsetX = localX;
            effect.offsetY = localY;
            Sprite pose = effect.particleSprite;
            pose.cos = rotation;
            pose.sin = cosine;
            context.addSprite(effect);
         }

      }
   }

   public static void spawnWithScale(EffectSpec spec, Actor actor, Sprite sprite, float localX, float localY, boolean attach) {
      // A cos of 1 and a sin of 0 give the spawned poses a zero-angle orientation.
      spawnOnActor(spec, actor, sprite, localX, localY, 1.0F, 0.0F, attach);
   }

   /**
    * Position and scale are used directly, with no matrix, no orientation and no attachment;
    * spawned ends up holding whichever sprite was created last.
    */
   public static void spawnSimple(EffectSpec spec, float x, float y, float scaleX, float scaleY) {
      if(spec != null) {
         int flagBits = spec.flags | 0;
         int flagBit = flagBits & 1;
         GameWorld2 context = GameWorld2.instance;
         if(spec.soundId != -1 && (flagBits & 2) == 0) {
            GameWorld2.playSound(x, y, spec.soundId);
         }

         if(spec.flashId != -1) {
            context.applyEventTrigger(spec.flashId);
         }

         if(spec.shakeId != -1) {
            GameWorld2.drawSprite(x, y, spec.shakeId, flagBit);
         }

         AttachedSprite spawned;
         if(spec.effectId != -1) {
            spawned = Bullet.create(x, y, scaleX, scaleY, spec.effectId, spec.effectDuration);
            spawned.weight = flagBit;
            context.addSprite(spawned);
         }

         if(spec.spriteId != -1) {
            float scale = (float)spec.spriteScale / 100.0F;
            spawned = Effect.obtain(spec.spriteId, x, y, scale * scaleX, scale * scaleY, spec.spriteDuration, spec.spriteRepeat);
            spawned.weight = flagBit;
            context.addSprite(spawned);
         }

      }
   }

   /**
    * Any part not flagged in the stream keeps its initializer default.
    */
   public static EffectSpec fromStream(ByteReader reader) {
      EffectSpec spec = new EffectSpec();
      spec.readFields(reader);
      return spec;
   }

   public final void readFields(ByteReader reader) {
      // each optional field is flagged by one bit; the remaining bits become the flags
      int bits = reader.readBits(9) << 1 >> 1;
      if((bits & 1) != 0) {
         this.soundId = (short)reader.readShort();
      }

      bits >>= 1;
      if((bits & 1) != 0) {
         this.flashId = (short)reader.readShort();
      }

      bits >>= 1;
      if((bits & 1) != 0) {
         this.shakeId = (short)reader.readShort();
      }

      bits >>= 1;
      if((bits & 1) != 0) {
         this.effectId = (short)reader.readShort();
      }

      bits >>= 1;
      if((bits & 1) != 0) {
         this.spriteId = (short)reader.readShort();
      }

      bits >>= 1;
      if((bits & 1) != 0) {
         this.spriteRepeat = (short)reader.readByte();
      }

      bits >>= 1;
      if((bits & 1) != 0) {
         int tableIndex = reader.readByte();
         this.spriteDuration = FADE_TABLE[tableIndex];
      }

      bits >>= 1;
      if((bits & 1) != 0) {
         this.spriteScale = (short)reader.readShort();
      }

      // After seven shifts, bits holds the original value shifted right by 7, so this keeps only
      // the ninth bit.
      this.flags = (short)(bits >> 1);
   }
}
