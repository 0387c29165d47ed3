/*
 * Runs a growing effect that follows its parent actor: while the parent is idle it scales its
 * AnimationPlayer from startScale toward endScale, then passes control to Vehicle3. readFrom
 * parses a template, and append copies that configuration into pooled copies. canRegister resets
 * progress and sets bit 4 of stateFlags, and tick runs the growth while that bit stays set.
 * onRemove starts a looping sound and an optional child Effect, and the end of growth in tick or a
 * call to stop releases both. append never copies the runtime fields progress, attached and
 * soundHandle.
 */
package game.entity;

import androidx.activity.f_2;
import app.game2.GameUtils;
import app.game2.SoundEffect;
import app.render.AnimationPlayer;
import app.render.FollowerSprite;
import app.render.Sprite;
import mojo.ByteReader;
import mojo.PoolNode;
import mojo.SoundSource;

public final class SpriteEffect extends Vehicle3 {
   /**
    * The prototype that requireChild passes to obtainFrom.
    */
   public static final SpriteEffect TEMPLATE = new SpriteEffect();
   /**
    * Growth length in the units of tick's delta; readFrom stores the stream value multiplied by
    * 24.
    */
   public int totalFrames;
   public int elapsedFrames;
   public float startScale;
   public float endScale;
   /**
    * tick reads this as a percentage and applies it to drift and thrustBoost when growth ends.
    */
   public short soundId;
   public short scalePercent;
   /**
    * altTotalFrames, altSoundId and altScalePercent replace their plain counterparts while the
    * parent has flags bit 512 set.
    */
   public int altTotalFrames;
   public short altSoundId;
   public short altScalePercent;
   /**
    * Fraction of the duration elapsed. It can exceed 1, and tick clamps it before use.
    */
   public float progress;
   public short spawnId;
   public short childId = (short)-1;
   public short soundIndex;
   public Effect attached;
   public SoundSource soundHandle;

   @Override
   public final void onRemove() {
      super.onRemove();
      // The sound is looked up in the pool by soundIndex and set up only when createInstance
      // returns non-null; its panning comes from velX through stereoPan.
      this.soundHandle = ((SoundEffect)pool[this.soundIndex]).createInstance();
      if(this.soundHandle != null) {
         float pan = GameWorld2.stereoPan(this.velX);
         this.soundHandle.dispose();
         this.soundHandle.setLooping(true);
         this.soundHandle.setPanning(pan);
         this.soundHandle.play(-20.0F, 36);
      }

      this.attached = null;
      if(this.childId != -1) {
         // The child starts at the current position with scale 1, and its particle sprite takes
         // anchorX and anchorY as cos and sin, with zero speedScale and originY.
         Effect child = Effect.obtain(this.childId, this.positionX, this.positionY, 1.0F, 1.0F, 40970, 0);
         this.attached = child;
         // The child takes this effect's state as its clock index.
         child.ownerType = (byte)this.state;
         FollowerSprite follower = child.particleSprite;
         follower.cos = this.anchorX;
         follower.sin = this.anchorY;
         follower.speedScale = 0.0F;
         follower.originY = 0.0F;
         GameWorld2.instance.addSprite(child);
      }

   }

   @Override
   public final void registerIfAllowed() {
      // canRegister's return value is ignored here.
      PlayerShip.refresh(this);
      this.canRegister();
      GameWorld2.instance.addSprite(this);
   }

   @Override
   public final boolean canRegister() {
      super.canRegister();
      // Setting bit 4 makes tick run the growth branch; tick clears the bit when growth ends.
      this.stateFlags |= 4;
      this.progress = 0.0F;
      this.setHidden(this.getLowHalf() != 0);
      float scale = this.startScale;
      AnimationPlayer player = this.sprite;
      player.scaleX = scale;
      player.scaleY = scale;
      return true;
   }

   @Override
   public final void spawnEffect() {
   }

   @Override
   public final void tick(int delta) {
      // With bit 4 clear, tick goes straight to super.tick.
      if((this.stateFlags & 4) != 0) {
         AnimationPlayer sprite = this.sprite;
         sprite.advance(delta);
         Actor parent = this.parentLink;
         boolean running = true;
         // If the parent is missing or not idle, the effect removes itself from the world, and
         // running stays true, so super.tick is skipped.
         if(parent != null && parent.isIdle()) {
            boolean alt = (parent.flags & 512) != 0;
            int duration = alt ? this.altTotalFrames : this.totalFrames;
            short endPercent = alt ? this.altSoundId : this.soundId;
            short growPercent = alt ? this.altScalePercent : this.scalePercent;
            // holdFraction always uses totalFrames, even in alt mode.
            float holdFraction = (float)this.elapsedFrames / (float)this.totalFrames;
            // Example: a duration of 240 with a delta of 30 per call reaches progress 1 after 8
            // calls.
            this.progress = (float)delta / (float)duration + this.progress;
            float amount = Math.min(this.progress, 1.0F);
            float start = this.startScale;
            sprite.scaleY = sprite.scaleX = f_2.a(this.endScale, start, amount, start);
            boolean refreshed = PlayerShip.refresh(this);
            // keeps growing until full progress, or while refreshed / still inside the hold fraction
            boolean active = amount < 1.0F && (refreshed || amount < holdFraction);
            float followX = this.velX;
            float followY = this.velY;
            this.positionX = followX;
            this.positionY = followY;
            sprite.x = followX;
            sprite.y = followY;
            sprite.syncPosition();
            // Example: a growPercent of 200 at amount 0.5 gives 1 + 1 × 0.5 = 1.5.
            this.speedScale5 = ((float)growPercent / 100.0F - 1.0F) * amount + 1.0F;
            if(this.attached != null && this.attached.hasExpiry()) {
               this.attached.offsetX = followX;
               this.attached.offsetY = followY;
            }

            // Layer bit 4 triggers onDispose, but the rest of this tick still runs.
            if((this.layerFlags & 4) != 0) {
               this.onDispose();
            }

            if(!active) {
               // -5 is ~4, so this clears the growth bit and the next tick skips this branch.
               this.stateFlags &= -5;
               this.ageTicks = 0;
               if(this.soundHandle != null) {
                  this.soundHandle.stop(-30.0F, 72);
                  this.soundHandle = null;
               }

               if(this.attached != null) {
                  GameWorld2.instance.removeSprite(this.attached);
                  this.attached = null;
               }

               super.spawnEffect();
               GameWorld2.playSound(this.positionX, this.positionY, this.spawnId);
               // Example: an endPercent of 50 at amount 1 gives 0.5, which halves the drift;
               // thrustBoost is scaled by the same factor and truncated by the int cast.
               float finalScale = ((float)endPercent / 100.0F - 1.0F) * amount + 1.0F;
               float scaled = this.speedScale5 * finalScale;
               this.driftX = this.anchorX * scaled;
               this.driftY = scaled * this.anchorY;
               this.thrustBoost = (short)((int)((float)this.thrustBoost * finalScale));
               // Falls through to super.tick within this same call.
               running = false;
            }
         } else {
            GameWorld2.instance.removeSprite(this);
         }

         if(running) {
            return;
         }
      }

      super.tick(delta);
   }

   @Override
   public final void append(PoolNode node) {
      // The cast requires the node to be a SpriteEffect. Configuration fields are copied before
      // super.append runs.
      SpriteEffect source = (SpriteEffect)node;
      this.totalFrames = source.totalFrames;
      this.elapsedFrames = source.elapsedFrames;
      this.startScale = source.startScale;
      this.endScale = source.endScale;
      this.soundId = source.soundId;
      this.scalePercent = source.scalePercent;
      this.soundIndex = source.soundIndex;
      this.spawnId = source.spawnId;
      this.childId = source.childId;
      this.altTotalFrames = source.altTotalFrames;
      this.altSoundId = source.altSoundId;
      this.altScalePercent = source.altScalePercent;
      super.append(node);
   }

   @Override
   public final PoolNode requireChild() {
      return obtainFrom(TEMPLATE, this);
   }

   @Override
   public final PoolNode newInstance() {
      return new SpriteEffect();
   }

   @Override
   public final void readFrom(ByteReader reader) {
      super.readFrom(reader);
      // The three optional bits are, low to high, childId, altSoundId and altScalePercent.
      // altTotalFrames is always read between the first two, so the read order must match the
      // stream.
      int bits = reader.readBits(3) << 1;
      int frames = reader.readShort();
      Object buffer = GameUtils.stringBuffer;
      // Integer arithmetic: 10 frames become 240.
      this.totalFrames = frames * 720 / 30;
      this.elapsedFrames = f_2.c(reader, 720, 30);
      int divisor = reader.readShort();
      int startRaw = reader.readShort();
      int endRaw = reader.readShort();
      // Example: a divisor of 100 with startRaw 50 gives 0.5. Because the division is done in
      // float, a divisor of 0 yields infinite or NaN scales instead of throwing.
      float scaleBase = (float)divisor;
      this.startScale = (float)startRaw / scaleBase;
      this.endScale = (float)endRaw / scaleBase;
      this.soundId = (short)reader.readShort();
      this.scalePercent = (short)reader.readShort();
      this.soundIndex = (short)reader.readShort();
      this.spawnId = (short)reader.readShort();
      // optional fields are flagged by the low bits
      int optional = bits >> 1;
      if((optional & 1) != 0) {
         this.childId = (short)reader.readShort();
      }

      this.altTotalFrames = f_2.c(reader, 720, 30);
      optional >>= 1;
      if((optional & 1) != 0) {
         this.altSoundId = (short)reader.readShort();
      }

      if((optional >> 1 & 1) != 0) {
         this.altScalePercent = (short)reader.readShort();
      }

   }

   @Override
   public final void stop() {
      // Releases the same sound and child as the end of growth does, so neither outlives the
      // effect.
      super.stop();
      if(this.soundHandle != null) {
         this.soundHandle.stop(-30.0F, 72);
         this.soundHandle = null;
      }

      if(this.attached != null) {
         GameWorld2.instance.removeSprite(this.attached);
         this.attached = null;
      }

   }
}
