/*
 * Base class for game actors that keeps a world position, a decaying velocity and two animation
 * channels, and mirrors them onto its AnimationPlayer sprite. The spline channel (setAnim,
 * advanceAnim) writes scaled curve values into spriteColor and points the sprite at it. The mesh
 * channel (setMoveAnim, stepMove, advanceMove) offsets and scales the sprite around the actor
 * without moving the actor. Hits enter through tryHit, applyEffect and applyKnockback, which call
 * overridable hooks whose defaults do nothing, return false or pass values through. reset()
 * readies an actor for reuse; onAttach and draw call it before placing the actor, and updateState
 * runs the timers that setDelays arms.
 */
package game.entity;

import app.game2.ColorTrack;
import app.game2.CurveTransform;
import app.game2.GameUtils;
import app.game2.Joint;
import app.game2.Track;
import app.game2.Transform;
import app.level.PooledAction;
import app.level.SpriteEffect;
import app.mesh.MeshBuilder;
import app.render.AnimationPlayer;
import app.render.ArcLengthCurve;
import util.MathUtil;
import math.Affine2;
import math.Matrix4;
import math.Path;
import math.Point2;
import math.SplineCurve;
import mojo.PoolNode;

public abstract class Actor extends GameObject {
   public static final Point2 sharedBounds;
   public static final com.android.billingclient.api.y_2 scratchFloats;
   public byte phase = 1;
   public float positionX;
   public float positionY;
   /**
    * Displacement applied by the last moveWithPhysics or moveWithinArea call, including drift and
    * the camera-scaled speed step.
    */
   public float deltaX;
   public float deltaY;
   /**
    * Constant motion per unit of deltaTime, added on top of velocity in the move methods; unlike
    * velocity, the move methods never decay it.
    */
   public float driftX;
   public float driftY;
   public float anchorX;
   public float anchorY;
   public float velocityX;
   public float velocityY;
   /**
    * Multiplier on every impulse given to addVelocity; reset() restores it to 1.
    */
   public float forceScale;
   /**
    * World tick before which the move methods skip deceleration; addVelocity only ever extends it.
    */
   public int knockbackUntil;
   /**
    * Multiplied by GameWorld2.cameraStepX into an extra x step, added once per move call
    * regardless of deltaTime.
    */
   public float speedScale;
   public int depth;
   public short hitCooldown;
   public short hitLimit;
   public int layerMask;
   public byte turnFlags;
   /**
    * Spline animation clock: animTick advances by the ticks given, is sampled modulo frameTicks,
    * and ends the animation once it reaches animLength, which is Integer.MAX_VALUE when looping.
    */
   public short frameTicks;
   public short animId;
   public short animSpeed;
   public int animLength;
   public int animTick;
   /**
    * Mesh move clock: moveTick can start below zero, is sampled modulo moveFrameTicks, and the
    * move ends once it reaches moveEnd.
    */
   public int moveEnd;
   public int moveTick;
   public short moveFrameTicks;
   public short moveAnimId;
   /**
    * Reused for every advanceAnim frame; the sprite holds this same object as its frame, so writes
    * to it show at once.
    */
   public final Matrix4 spriteColor = new Matrix4();
   public final AnimationPlayer sprite = new AnimationPlayer();
   /**
    * Timers for updateState: idleSince is the tick the current wait began (-1 when unarmed);
    * tickSince is the tick of the first check after arming; pendingState is the number of in-view
    * ticks before onFinish; holdTicks is the number of out-of-view ticks before removal.
    */
   public int idleSince;
   public short pendingState;
   public short holdTicks;
   public int tickSince;
   public int flags;
   public long seed;
   public byte team;
   public byte collisionLayer;
   public byte state;
   // Index of this actor in its spawner's sequence; its parity mirrors alternate spawns.
   public short spawnId;
   /**
    * Reused by createShape; each call clears it and refills it.
    */
   public final Path boundsCache = new Path();

   /**
    * Null-safe flag check: a null actor reports false without calling hasFlag.
    */
   public static boolean testFlag(Actor actor, int flag) {
      return actor != null && actor.hasFlag(flag);
   }

   /**
    * Fetches the Track pooled at index, whose transform must be a CurveTransform or the cast
    * throws, and passes its curve arrays to setKnots with the Y array first.
    */
   public static void drawFrame(ArcLengthCurve curve, int index, boolean mirror) {
      CurveTransform transform = (CurveTransform)((Track)PoolNode.pool[index]).transform;
      curve.setKnots(transform.curveY, transform.curveX, mirror);
   }

   /**
    * Starts a mesh move only when forced or when the current move has ended; otherwise a running
    * move is left alone. Frame numbers are multiplied by 24 to give ticks, and the clock starts
    * below zero. Example: widthHint 10 and minCol 2 give moveFrameTicks (10 - 2 + 1) * 24 = 216
    * and moveTick -48; without loop, moveEnd is -48 + 240 = 192.
    */
   public final void setMoveAnim(int animIndex, boolean loop, boolean immediate) {
      if (immediate || this.moveTick >= this.moveEnd) {
         MeshBuilder meshBuilder = MeshBuilder.parts[animIndex];
         short frameStart = meshBuilder.widthHint;
         int frameEnd = meshBuilder.minCol;
         this.moveAnimId = (short)animIndex;
         this.moveFrameTicks = (short)((frameStart - frameEnd + 1) * 720 / 30);
         this.moveTick = -(frameEnd * 720 / 30);
         this.moveEnd = loop ? Integer.MAX_VALUE : this.moveTick + frameStart * 720 / 30;
      }
   }

   /**
    * Clearing sprite.frame detaches spriteColor, so the sprite stops showing the last spline
    * values; does nothing when no animation is playing.
    */
   public final void stopAnim() {
      if (this.animId != -1) {
         this.animId = -1;
         this.sprite.frame = null;
      }
   }

   /**
    * Clears velocity and drift but leaves knockbackUntil alone, so deceleration stays off until
    * that tick passes.
    */
   public final void resetVelocity() {
      this.velocityX = 0.0F;
      this.velocityY = 0.0F;
      this.driftX = 0.0F;
      this.driftY = 0.0F;
   }

   /**
    * Cuts a running move at the end of its current cycle by moving moveEnd to the next multiple of
    * moveFrameTicks above moveTick. Example: with moveFrameTicks 216 and moveTick 300, 300 % 216 =
    * 84, so moveEnd = 300 + 132 = 432. At moveTick 216 it also gives 432, one whole further cycle.
    */
   public final void advanceMove() {
      if (this.moveAnimId != -1) {
         this.moveEnd = this.moveTick + (this.moveFrameTicks - this.moveTick % this.moveFrameTicks);
      }
   }

   @Override
   public void onRemove() {
   }

   /**
    * Returns true only when it removes this actor. Right after reset or setDelays, tickSince is
    * Integer.MAX_VALUE, and the first call stamps it with the current tick; with idleSince at -1,
    * nothing else happens. Once armed, a nonzero pendingState counts ticks while the actor stays
    * in view and calls onFinish when the count is reached, then sets pendingState to 0. With
    * pendingState at 0, the actor is removed after holdTicks ticks out of view. Example:
    * setDelays(30, 60) calls onFinish after 30 visible ticks and removes the actor after 60 ticks
    * off-screen.
    */
   public boolean updateState() {
      if (this.idleSince != -1 || this.tickSince >= Integer.MAX_VALUE) {
         int now = GameWorld.currentTick;
         float left = GameWorld2.cameraX;
         float right = left + GameWorld2.viewWidth;
         // The view rectangle spans from cameraX to cameraX plus viewWidth, and from viewBottom to
         // worldRight.
         boolean inView = this.overlapsRect(left, GameWorld2.viewBottom, right, GameWorld2.worldRight);
         if (this.tickSince == Integer.MAX_VALUE) {
            this.tickSince = now;
         }

         if (this.idleSince == -1) {
            return false;
         } else {
            short delay = this.pendingState;
            int elapsed = now - this.idleSince;
            if (delay != 0) {
               if (inView) {
                  if (elapsed >= delay) {
                     this.tickSince = now;
                     this.pendingState = 0;
                     this.onFinish();
                  }

                  return false;
               }
            } else if (!inView) {
               if (elapsed >= this.holdTicks) {
                  GameWorld2.instance.removeSprite(this);
                  return true;
               }

               return false;
            }

            // Reached when the actor is out of view during a delay, or in view during the hold.
            // Restarting idleSince means each phase needs an unbroken run of the required
            // visibility.
            this.idleSince = now;
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Advances the spline animation and rebuilds spriteColor from the curve sampled at animTick
    * modulo frameTicks. Once animTick reaches animLength, the animation ends and the sprite's
    * frame is cleared.
    */
   public final void advanceAnim(int ticks) {
      short animIndex = this.animId;
      if (animIndex != -1) {
         int animTicks = this.animTick + ticks;
         this.animTick = animTicks;
         Matrix4 frameData;
         if (animTicks >= this.animLength) {
            this.animId = -1;
            frameData = null;
         } else {
            SplineCurve curve = (SplineCurve)PoolNode.pool[animIndex];
            float worldTime = GameUtils.toWorldUnits(animTicks % this.frameTicks);
            curve.evaluate(worldTime);
            float[] curveOutput = SplineCurve.tempValues;
            // animSpeed acts as a percentage: 50 halves every curve value and 100 keeps them as
            // they are.
            float scaleFactor = this.animSpeed / 100.0F;
            frameData = this.spriteColor;
            int fieldCount = curve.stride;
            // Six-value curves fill the three diagonal entries and the three last-column entries
            // of the matrix. Any other stride uses only the first value as a uniform diagonal and
            // zeroes the last column.
            if (fieldCount == 6) {
               frameData.m00 = curveOutput[0] * scaleFactor;
               frameData.m11 = curveOutput[1] * scaleFactor;
               frameData.m22 = curveOutput[2] * scaleFactor;
               frameData.m03 = curveOutput[3] * scaleFactor;
               frameData.m13 = curveOutput[4] * scaleFactor;
               frameData.m23 = curveOutput[5] * scaleFactor;
            } else {
               float uniform = curveOutput[0] * scaleFactor;
               frameData.m00 = uniform;
               frameData.m11 = uniform;
               frameData.m22 = uniform;
               frameData.m03 = 0.0F;
               frameData.m13 = 0.0F;
               frameData.m23 = 0.0F;
            }
         }

         this.sprite.frame = frameData;
      }
   }

   @Override
   public Path createShape() {
      Path result = this.boundsCache;
      result.verbCount = 0;
      this.sprite.drawWith(result);
      return result;
   }

   /**
    * Pushes positionX/Y into the sprite and syncs it before onDispose runs, so the measureInto
    * that onDispose performs by default sees the new position.
    */
   public void commitPosition() {
      float x = this.positionX;
      float y = this.positionY;
      AnimationPlayer sprite = this.sprite;
      sprite.x = x;
      sprite.y = y;
      sprite.syncPosition();
      this.onDispose();
   }

   @Override
   public void onDispose() {
      this.measureInto(this.sprite);
   }

   /**
    * Places the sprite for the current mesh-move frame. direction is the horizontal scale (its
    * sign mirrors the sprite) and its absolute value is the vertical scale. speed blends the
    * sampled frame with the identity: m00 1.5 at speed 0.5 gives 1 + 0.5 * 0.5 = 1.25, and tx 20
    * gives an offset of 10. positionX/Y themselves never change here.
    */
   public final void stepMove(float direction, float speed, int ticks) {
      short animIndex = this.moveAnimId;
      if (animIndex != -1) {
         int animTick = this.moveTick + ticks;
         this.moveTick = animTick;
         float x;
         float y;
         float scaleX;
         float shearY;
         // When the move has run out, the sprite returns to the actor's plain position and scale
         // and the channel is marked idle.
         if (animTick >= this.moveEnd) {
            this.moveAnimId = -1;
            scaleX = direction;
            shearY = Math.abs(direction);
            x = this.positionX;
            y = this.positionY;
         } else {
            MeshBuilder meshBuilder = MeshBuilder.parts[animIndex];
            float worldTime = GameUtils.toWorldUnits(animTick % this.moveFrameTicks);
            Affine2 track = meshBuilder.sampleFrame(worldTime, 0, Affine2.IDENTITY);
            float trackX = track.tx * speed;
            float trackY = track.ty * speed;
            float trackScaleX = 1.0F + (track.m00 - 1.0F) * speed;
            float trackScaleY = 1.0F + (track.m11 - 1.0F) * speed;
            shearY = trackScaleY * Math.abs(direction);
            scaleX = direction * trackScaleX;
            x = this.positionX + trackX;
            y = this.positionY + trackY;
         }

         this.sprite.scaleX = scaleX;
         this.sprite.x = x;
         this.sprite.y = y;
         this.sprite.scaleY = shearY;
      }
   }

   /**
    * Zero amounts return 0 before any hook runs. Effect type 288 goes to onSpecial and skips
    * isImmune. Every other type returns 0 when immune and modifyAmount's result otherwise.
    */
   public final float applyEffect(Actor source, int effectType, float amount, int effectId) {
      if (amount == 0.0F) {
         return 0.0F;
      } else if (effectType == 288) {
         this.onSpecial(amount);
         return 0.0F;
      } else {
         return this.isImmune(effectType) ? 0.0F : this.modifyAmount(source, effectType, amount, effectId);
      }
   }

   /**
    * Returns true whenever hitbox.offsetX is not an immune type, even if no damage or knockback
    * applies. Damage is damage * hitbox.offsetY, given straight to modifyAmount, so applyEffect's
    * zero check and type-288 routing are skipped. Knockback force is knockback * hitbox.duration,
    * passed through scaleRate, with hitbox.delayTicks as the cooldown.
    */
   public final boolean tryHit(Actor attacker, float dx, float dy, RecordBlock hitbox, float damage, float knockback) {
      if (this.isImmune(hitbox.offsetX)) {
         return false;
      } else {
         // Asked before damage is applied, so the answer reflects the state before this hit.
         boolean canKnock = this.canTakeKnockback();
         if (hitbox.offsetY > 0) {
            this.modifyAmount(attacker, hitbox.offsetX, damage * hitbox.offsetY, hitbox.linkId);
         }

         float force = knockback * hitbox.duration;
         if (canKnock && force != 0.0F) {
            this.applyKnockback(dx, dy, this.scaleRate(force), hitbox.delayTicks);
         }

         // The result is ignored; only side effects of an override can matter here.
         this.isStopped();
         return true;
      }
   }

   public float modifyAmount(Actor attacker, int effectType, float amount, int effectId) {
      return amount;
   }

   /**
    * Sends plain damage through applyEffect with the fixed type 284 and id 225, so isImmune(284)
    * and modifyAmount decide the result.
    */
   public float applyDamage(Actor source, float damage) {
      return this.applyEffect(source, 284, damage, 225);
   }

   /**
    * Normalises (nx, ny) and adds |force| along that direction. Directions shorter than 0.01 are
    * dropped, and a negative force pushes the opposite way. Example: (3, 4) with force -10 gives
    * len 5, direction (-0.6, -0.8) and addVelocity(-6, -8, cooldown).
    */
   public final void applyKnockback(float nx, float ny, float force, int cooldown) {
      float len = (float)Math.sqrt((double)(nx * nx + ny * ny));
      if (!(len < 0.01F)) {
         float sign = force < 0.0F ? -1.0F : 1.0F;
         nx = nx * sign / len;
         ny = ny * sign / len;
         float magnitude = Math.abs(force);
         this.addVelocity(nx * magnitude, ny * magnitude, cooldown);
      }
   }

   /**
    * Scales the impulse by forceScale, caps the speed, and raises knockbackUntil to at least now +
    * duration without ever shortening it. Example: velocity (1200, 1200) has squared length
    * 2.88e6, above 1400² = 1.96e6, so it is rescaled to about (990, 990).
    */
   public void addVelocity(float vx, float vy, int duration) {
      this.velocityX += vx * this.forceScale;
      this.velocityY += vy * this.forceScale;
      float lenSq = this.velocityX * this.velocityX + this.velocityY * this.velocityY;
      // clamp the speed to 1400
      if (lenSq > 1.96E6F) {
         float len = (float)Math.sqrt((double)lenSq);
         this.velocityX = this.velocityX * 1400.0F / len;
         this.velocityY = this.velocityY * 1400.0F / len;
      }

      this.knockbackUntil = Math.max(this.knockbackUntil, GameWorld.currentTick + duration);
   }

   public void onHit(Actor source, int category) {
   }

   public void onSpecial(float amount) {
   }

   // A PushSprite pushes this actor along the unit direction (dx, dy).
   public void onPush(PushSprite source, float dx, float dy) {
   }

   public void onTouch(HitboxData hitbox, float touchX, float touchY) {
   }

   public boolean isImmune(int effectType) {
      return false;
   }

   public boolean canTakeKnockback() {
      return false;
   }

   // Live means added to the world and not yet removed (layer flag 1).
   public boolean isAlive() {
      return (this.layerFlags & 1) != 0;
   }

   public boolean isFinished() {
      return this.isIdle();
   }

   /**
    * layerMask is not recomputed from the copied collisionLayer; reset() derives it.
    */
   public final void copyActorFrom(Actor other) {
      this.depth = other.depth;
      this.collisionLayer = other.collisionLayer;
      this.copyStateFrom(other);
   }

   public float getWeight() {
      return 0.0F;
   }

   public boolean hasFlag(int flag) {
      return false;
   }

   /**
    * Arms updateState: idle ticks go to pendingState and hold ticks to holdTicks, both cast to
    * short. tickSince returns to Integer.MAX_VALUE so that the next check stamps it.
    */
   public final void setDelays(int idleTicks, int holdTicks) {
      this.idleSince = GameWorld.currentTick;
      this.tickSince = Integer.MAX_VALUE;
      this.pendingState = (short)idleTicks;
      this.holdTicks = (short)holdTicks;
   }

   // Draw depth of the actor and its sprite.
   public final void setDepth(int depth) {
      this.depth = depth;
      this.sprite.drawFlags = depth;
   }

   /**
    * Resets the actor, then places it at the translation of transform; by default, parent and
    * effect are unused.
    */
   public void onAttach(Object parent, SpriteEffect effect, Affine2 transform) {
      this.reset();
      this.positionX = transform.tx;
      this.positionY = transform.ty;
      int depth = this.depth;
      this.sprite.drawFlags = depth;
   }

   /**
    * Decays velocity toward zero by at most 750 * deltaTime per axis without overshooting zero. It
    * then moves by (velocity + drift) * deltaTime, plus the speed step on x, and records the
    * displacement. Example: velocityX 100 at deltaTime 0.1 gives accel 75, so velocityX becomes
    * 25, and the next such call brings it to 0.
    */
   public final void moveWithPhysics(float deltaTime) {
      float driftScale = this.driftX;
      float driftScaleY = this.driftY;
      float speed = this.speedScale * GameWorld2.cameraStepX;
      // no friction while a knockback is active
      float knockbackFactor = GameWorld.currentTick < this.knockbackUntil ? 0.0F : 1.0F;
      float accel = knockbackFactor * deltaTime * 750.0F;
      float vx = this.velocityX;
      this.velocityX += MathUtil.clamp(-vx, -accel, accel);
      float vy = this.velocityY;
      this.velocityY += MathUtil.clamp(-vy, -accel, accel);
      float oldX = this.positionX;
      float oldY = this.positionY;
      float newX = oldX + (this.velocityX + driftScale) * deltaTime + speed;
      float newY = oldY + (this.velocityY + driftScaleY) * deltaTime;
      this.deltaX = newX - oldX;
      this.deltaY = newY - oldY;
      this.positionX = newX;
      this.positionY = newY;
   }

   public final void moveTowardDefault(float deltaTime) {
      this.moveWithinArea(deltaTime, this.driftX, this.driftY);
   }

   /**
    * Works like moveWithPhysics, but the velocity part of the step shrinks with the actor's
    * distance from the view centre, measured in half-view units. Drift and the speed step are
    * unaffected, and the stored velocity is not reduced by this factor. Horizontally the factor is
    * 1 up to 0.6 and 0 from about 1.05; vertically it is 1 up to 0.25 and 0 from 1.0. Example:
    * normX 0.825 gives 0.225 / 0.45 = 0.5, so repelX is 0.5.
    */
   public final void moveWithinArea(float deltaTime, float driftScale, float driftScaleY) {
      float speed = this.speedScale * GameWorld2.cameraStepX;
      int now = GameWorld.currentTick;
      float viewWidth = GameWorld2.viewWidth / 2;
      float viewHeight = (GameWorld2.worldRight - GameWorld2.viewBottom) / 2.0F;
      float centerX = GameWorld2.cameraX + viewWidth;
      float centerY = GameWorld2.worldRight - viewHeight;
      float normX = Math.abs(this.positionX - centerX) / viewWidth;
      float normY = Math.abs(this.positionY - centerY) / viewHeight;
      float knockbackFactor = now < this.knockbackUntil ? 0.0F : 1.0F;
      float accel = knockbackFactor * deltaTime * 750.0F;
      this.velocityX += MathUtil.clamp(-this.velocityX, -accel, accel);
      this.velocityY += MathUtil.clamp(-this.velocityY, -accel, accel);
      // velocity fades out as the actor nears the edges of the view
      float repelX = 1.0F - MathUtil.clamp((normX - 0.6F) / 0.44999993F, 0.0F, 1.0F);
      float repelY = 1.0F - MathUtil.clamp((normY - 0.25F) / 0.75F, 0.0F, 1.0F);
      float oldX = this.positionX;
      float oldY = this.positionY;
      float newX = oldX + (repelX * this.velocityX + driftScale) * deltaTime + speed;
      float newY = oldY + (repelY * this.velocityY + driftScaleY) * deltaTime;
      this.deltaX = newX - oldX;
      this.deltaY = newY - oldY;
      this.positionX = newX;
      this.positionY = newY;
   }

   /**
    * Idle means hasExpiry is true and isStopped is false; isFinished reuses this test.
    */
   public boolean isIdle() {
      return this.hasExpiry() && !this.isStopped();
   }

   /**
    * margin widens the camera rectangle on all four sides; a negative margin shrinks it.
    */
   public final boolean isInside(float margin) {
      float left = GameWorld2.cameraX;
      float top = GameWorld2.cameraY;
      return this.overlapsRect(left - margin, top - margin, left + GameWorld2.viewWidth + margin, top + GameWorld2.viewHeight + margin);
   }

   public boolean overlapsRect(float minX, float minY, float maxX, float maxY) {
      return this.sprite.intersects(minX, minY, maxX, maxY);
   }

   /**
    * Tests the actor's shape against the camera rectangle, where left and top widen its minimum
    * side and right and bottom widen its maximum side. The cached bounds give a quick reject. A
    * contour whose box overlaps the rectangle hits if any edge meets the rectangle, if its box
    * lies wholly inside the rectangle, or if the rectangle lies inside the box and an odd-crossing
    * test from the rectangle's minimum corner puts it inside the contour. An empty shape never
    * hits.
    */
   public final boolean collidesWith(int left, int top, int right, int bottom) {
      float cx = GameWorld2.cameraX;
      float cy = GameWorld2.cameraY;
      float minX = cx - left;
      float minY = cy - top;
      float maxX = cx + GameWorld2.viewWidth + right;
      float maxY = cy + GameWorld2.viewHeight + bottom;
      if (!(this.left > maxX) && !(this.right < minX) && !(this.top > maxY) && !(this.bottom < minY)) {
         Path shape = this.getCachedShape();
         int verbCount = shape.verbCount;
         if (verbCount == 0) {
            return false;
         } else {
            int[] verbs = shape.verbs;
            float[] pts = shape.points;

            for (int i = 0; i < verbCount; i++) {
               // low 24 bits: offset into the points, high 8 bits: point count
               int verb = verbs[i];
               int idx = verb & 16777215;
               float bx0 = pts[idx++];
               float by0 = pts[idx++];
               float bx1 = pts[idx++];
               float by1 = pts[idx++];
               int pointStart = idx;
               int pointCount = verb >> 24 & 255;
               boolean hit = false;
               if (Path.boundsOverlap(bx0, by0, bx1, by1, minX, minY, maxX, maxY)) {
                  float px = pts[idx++];
                  float py = pts[idx++];
                  int j = 1;

                  while (true) {
                     // Every edge missed, so the code falls back to containment tests in both
                     // directions.
                     if (j >= pointCount) {
                        if (bx0 >= minX && bx1 <= maxX && by0 >= minY && by1 <= maxY) {
                           hit = true;
                           break;
                        }

                        if ((!(minX >= bx0) || !(maxX <= bx1) || !(minY >= by0) || !(maxY <= by1))
                           || !Path.hasOddCrossings(pts, pointStart, pointCount, minX, minY)) {
                           break;
                        }

                        hit = true;
                        break;
                     }

                     float nx = pts[idx++];
                     float ny = pts[idx++];
                     if (Path.lineIntersectsQuad(minX, minY, maxX, maxY, px, py, nx, ny)) {
                        hit = true;
                        break;
                     }

                     px = nx;
                     py = ny;
                     j++;
                  }
               }

               if (hit) {
                  return true;
               }
            }

            return false;
         }
      } else {
         return false;
      }
   }

   public boolean isStopped() {
      return false;
   }

   public boolean isDone() {
      return this.isStopped();
   }

   public boolean isPaused() {
      return false;
   }

   public void onFinish() {
   }

   public void onStart() {
   }

   public boolean canInteract(Object entity, Affine2 bounds, PooledAction data) {
      return false;
   }

   public void onCollide(Vehicle other) {
   }

   public final void setTint(int colorIndex) {
      this.sprite.setFrameTiming(colorIndex, 1);
   }

   /**
    * An empty array leaves the tint unchanged; otherwise one randomly picked entry is used.
    */
   public final void setTintFromArray(short[] colors) {
      int max = colors.length - 1;
      if (max >= 0) {
         int index = MathUtil.randomInt(max);
         short color = colors[index];
         this.sprite.setFrameTiming(color, 1);
      }
   }

   /**
    * -1 means no sound; any other ref plays at the actor's current position.
    */
   public final void emitAt(int effectRef) {
      if (effectRef != -1) {
         GameWorld2.playSound(this.positionX, this.positionY, effectRef);
      }
   }

   @Override
   public void draw(ColorTrack track) {
      this.reset();
      Joint trackJoint = track.owner;
      Transform transform = track.transform;
      this.positionX = trackJoint.offsetX + transform.tx;
      this.positionY = trackJoint.offsetY + transform.ty;
      int spriteIndex = this.depth + track.index;
      this.sprite.drawFlags = spriteIndex;
   }

   /**
    * Returns physics, the spline animation, the timers and the sprite state to their defaults for
    * reuse; position, moveAnimId and the move clock keep their values. layerMask becomes the
    * single bit for collisionLayer, so layer 3 gives 8. The timer values make updateState's next
    * call only stamp tickSince.
    */
   public void reset() {
      this.speedScale = 1.0F;
      this.velocityX = 0.0F;
      this.velocityY = 0.0F;
      this.forceScale = 1.0F;
      this.knockbackUntil = 0;
      this.driftX = 0.0F;
      this.driftY = 0.0F;
      this.deltaX = 0.0F;
      this.deltaY = 0.0F;
      this.animId = -1;
      this.layerMask = 1 << this.collisionLayer;
      this.idleSince = -1;
      this.tickSince = Integer.MAX_VALUE;
      this.pendingState = -1;
      this.holdTicks = -1;
      int depth = this.depth;
      AnimationPlayer sprite = this.sprite;
      sprite.drawFlags = depth;
      sprite.layer = 2;
      sprite.active = true;
      sprite.alpha = 0;
      sprite.setMatrix(1.0F, 0.0F, 1.0F, 1.0F);
      sprite.color = -1;
      sprite.frame = null;
   }

   /**
    * Identity hooks that subclasses can override to adjust incoming amounts, counts, values, rates
    * and factors.
    */
   public int filterAmount(Vehicle vehicle, int amount) {
      return amount;
   }

   public int filterCount(Vehicle3 vehicle, int count) {
      return count;
   }

   public float scaleValue(float value, int refValue) {
      return value;
   }

   public float scaleRate(float rate) {
      return rate;
   }

   public float scaleFactor(float factor) {
      return factor;
   }

   /**
    * Starts spline animation animRef (ignored when it is -1), lasting maxKnot * 24 ticks, so
    * maxKnot 5 gives 120, or lasting forever when loop is set. frameOffset becomes animSpeed, the
    * percentage applied to the curve values.
    */
   public final void setAnim(int animRef, int frameOffset, boolean loop) {
      if (animRef != -1) {
         boolean wasIdle = this.animId == -1;
         int animMaxKnot = ((SplineCurve)PoolNode.pool[animRef]).maxKnot;
         int animTicks = animMaxKnot * 720 / 30;
         this.animId = (short)animRef;
         this.frameTicks = (short)animTicks;
         this.animSpeed = (short)frameOffset;
         this.animTick = 0;
         this.animLength = animTicks;
         if (loop) {
            this.animLength = Integer.MAX_VALUE;
         }

         // The first frame is built at once only when nothing was playing. When an animation is
         // replaced, sprite.frame already points at spriteColor, which keeps the previous curve's
         // values until the next advanceAnim.
         if (wasIdle) {
            this.advanceAnim(0);
         }
      }
   }

   static {
      sharedBounds = new Point2();
      scratchFloats = new com.android.billingclient.api.y_2(4);
   }
}
