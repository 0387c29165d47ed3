/*
 * Abstract timed effect actor. After startDelay, it interpolates a scale over durationTicks,
 * queries collisions at its drifting origin with that scale on each update, and passes the result
 * to the subclass's drawOverlay. It removes itself once durationTicks plus extraTicks have passed.
 * onRemove spawns the configured EffectSpec on the target's sprite, or at the origin when there is
 * no target, and restarts the clock. onAttach forwards the parent actor and the translation to
 * onTarget, and readFrom loads the timing and scale settings, converting times to ticks.
 */
package game.entity;

import app.level.SpriteEffect;
import app.render.AnimationPlayer;
import math.Affine2;
import mojo.ByteReader;

public abstract class TweenActor extends Actor {
   public int elapsedTicks;
   public int offset;
   public Actor target;
   public short startDelay;
   public short endScale;
   public short startScale;
   public short durationTicks;
   public short fadeMode;
   public int extraTicks;
   public float originX;
   public float originY;
   public EffectSpec meshAnim;
   public int colorIndex;
   public final com.android.billingclient.api.y_2 frameBuffer = new com.android.billingclient.api.y_2(4);
   public final com.android.billingclient.api.y_2 spriteBuffer = new com.android.billingclient.api.y_2(4);

   @Override
   public final void onRemove() {
      Actor actor = this.target;
      EffectSpec spec = this.meshAnim;
      if (actor != null) {
         float sine = 0.0F;
         float translateY = 0.0F;
         AnimationPlayer sprite = actor.sprite;
         boolean flag = false;
         EffectSpec.spawnWithScale(spec, actor, sprite, sine, translateY, flag);
      } else {
         EffectSpec.spawnSimple(spec, this.originX, this.originY, 1.0F, 1.0F);
      }

      // Set to minus the current scroll step, so the onAdded call that follows adds it back and
      // the clock starts at 0.
      this.elapsedTicks = -GameWorld.scrollTick;
      this.onAdded();
   }

   @Override
   public final void onAdded() {
      int frameTime = GameWorld.scrollTick;
      this.elapsedTicks += frameTime;
      Actor actor = this.target;
      // A target that reports isDone is dropped, so later updates stop referring to it.
      if (actor != null && actor.isDone()) {
         this.target = null;
      }

      short startDelay = this.startDelay;
      int adjustedTime = this.elapsedTicks - startDelay;
      if (adjustedTime >= 0) {
         float cameraStep = GameWorld2.cameraStepX;
         this.originX += cameraStep;
         // Example: durationTicks 240 at 120 ticks past the delay gives progress 0.5; endScale 100
         // and startScale 200 then give scale 150, which is held at 200 from tick 240 on.
         float progress = Math.min((float)adjustedTime / this.durationTicks, 1.0F);
         // goes from endScale at the start to startScale at the end
         float scale = ((float)this.startScale - (float)this.endScale) * progress + this.endScale;
         float x = this.originX;
         float y = this.originY;
         int colorIndex = this.colorIndex;
         // Ticks left until removal, plus offset.
         int duration = this.durationTicks + this.extraTicks - adjustedTime + this.offset;
         GameWorld2.level.getClass();
         com.android.billingclient.api.y_2 buffer = this.frameBuffer;
         Stage.queryCollisions(buffer, colorIndex, x, y, scale);
         this.drawOverlay(buffer, scale, duration);
         buffer.d();
         // The test is strictly greater, so an update at exactly durationTicks + extraTicks still
         // draws before removal.
         if (adjustedTime > this.durationTicks + this.extraTicks) {
            this.spriteBuffer.d();
            GameWorld2.instance.removeSprite(this);
         }
      }
   }

   public abstract void drawOverlay(com.android.billingclient.api.y_2 buffer, float scale, int duration);

   /**
    * Copies the configuration only: target, origin, colorIndex and elapsedTicks keep their values,
    * and meshAnim is shared rather than duplicated.
    */
   public final void copyTweenFrom(TweenActor other) {
      this.startDelay = other.startDelay;
      this.endScale = other.endScale;
      this.startScale = other.startScale;
      this.durationTicks = other.durationTicks;
      this.extraTicks = other.extraTicks;
      this.fadeMode = other.fadeMode;
      this.offset = other.offset;
      this.meshAnim = other.meshAnim;
      this.copyActorFrom(other);
   }

   public abstract void onTarget(Actor source, float x, float y);

   @Override
   public final void onAttach(Object parent, SpriteEffect effect, Affine2 builder) {
      float originX = builder.tx;
      float originY = builder.ty;
      Actor source = parent instanceof Actor ? (Actor)parent : null;
      this.onTarget(source, originX, originY);
   }

   /**
    * Time fields are multiplied by 24 to give ticks, and fadeMode is a single byte. The EffectSpec
    * gets its two durations set before readFields reads the rest of its fields from the same
    * stream.
    */
   @Override
   public void readFrom(ByteReader bankData) {
      int startDelay = bankData.readShort();
      this.startDelay = (short)(startDelay * 720 / 30);
      this.endScale = (short)bankData.readShort();
      this.startScale = (short)bankData.readShort();
      int durationTicks = bankData.readShort();
      this.durationTicks = (short)(durationTicks * 720 / 30);
      this.extraTicks = bankData.readShort() * 720 / 30;
      this.fadeMode = (short)bankData.readByte();
      this.offset = bankData.readShort() * 720 / 30;
      EffectSpec dataBlock = new EffectSpec();
      dataBlock.effectDuration = 36864;
      dataBlock.spriteDuration = 20480;
      dataBlock.readFields(bankData);
      this.meshAnim = dataBlock;
   }
}
