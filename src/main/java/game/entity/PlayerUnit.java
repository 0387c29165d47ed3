/*
 * Drives a unit that moves along x inside the view through a state machine in stateId2. State 3
 * holds while spawning and 4 during an entry transition; 0 decides the next move, and 1 and 2
 * travel to a point via approachTarget and idleOrSearch. targetAngle3 holds that point as an x
 * relative to GameWorld2.worldX, and currentAngle serves as the travel speed. readFrom and append
 * fill the tuning fields, onAttach and afterInit set the first goal, and onPrepare advances the
 * state on each call before moving and committing the position.
 */
package game.entity;

import app.game2.ColorTrack;
import app.game2.GameUtils;
import app.level.SpriteEffect;
import app.render.FollowerSprite;
import math.Affine2;
import mojo.ByteReader;
import mojo.PoolNode;
import util.MathUtil;

public class PlayerUnit extends UnitGroup {
   public short originX;
   public short offsetY;
   public short moveSpeed;
   public short attackRange;
   public short targetId3;
   public short hitOffset;
   /**
    * Stays -1 unless the stream provides an id.
    */
   public short fireEffectId = -1;
   public short cooldownTicks;
   public short aimSpread;
   public short minDistance;
   /**
    * Applies when the stream omits maxDistance.
    */
   public short maxDistance = 4096;
   public short minPower;
   /**
    * Set to 0 by onActivate and to a relative count by onAttach. On the first arrival
    * approachTarget turns a positive count into an absolute tick and a negative one into
    * Integer.MAX_VALUE, so the unit then never leaves by timeout.
    */
   public int waitTicks;
   public short stepMode;
   public int stateId2;
   public float targetAngle3;
   /**
    * -1 means no trailing effect is updated or drawn.
    */
   public short effectKind = -1;
   public final FollowerSprite effect = new FollowerSprite();
   public short bonusSpeed;
   public short flagMask;
   public int nextActionTick;
   public int retargetTick;

   public PlayerUnit() {
   }

   public final void aimAtTarget() {
      this.stateId2 = 2;
      // Allowed x range in view coordinates runs from originX minus minX to viewWidth minus
      // (offsetY plus maxX); the other aim methods use the same limits.
      float minX = (float)(this.originX - this.minX);
      float maxX = (float)(GameWorld2.viewWidth - (this.offsetY + this.maxX));
      // sign is -1 or +1 from one random bit, so the random offset goes left or right of the
      // unit's screen x before clamping.
      int sign = (MathUtil.randomInt(1) & 1) * 2 - 1;
      float offset = MathUtil.nextFloat(200.0F, 100.0F) * (float)sign;
      this.targetAngle3 = MathUtil.clamp(this.positionX - (float)GameWorld2.worldX + offset, minX, maxX);
      // Uses half of moveSpeed, and idleOrSearch runs at once so movement starts in this same
      // call.
      this.setTargetAngle(this.moveSpeed / 2, 720);
      this.smoothAngle();
      this.idleOrSearch();
   }

   public final void dashToSide(int side) {
      this.restoreState();
      // side 0 picks a random direction.
      if (side == 0) {
         side = (MathUtil.randomInt(1) & 1) * 2 - 1;
      }

      int targetX = GameWorld2.viewWidth;
      // Targets 1000 units beyond the left or right edge, less the sprite extent: with viewWidth
      // 1920 and maxX 50, side 1 aims at 2870.
      if (side < 0) {
         targetX = -1000 - this.minX;
      } else {
         targetX += 1000;
         targetX -= this.maxX;
      }

      this.stateId2 = 1;
      this.targetAngle3 = (float)targetX;
      // Flag 256 makes approachTarget remove the sprite on arrival; flag 4 is set too unless
      // extraFlags has 8192.
      this.flags |= 260;
      if ((this.extraFlags & 8192) != 0) {
         this.flags &= -5;
      }

      this.setDelays(0, 720);
      this.pendingState = 0;
      this.setTargetAngle(this.bonusSpeed, 1440);
   }

   public final void dashTowardCenter() {
      float left = (float)GameWorld2.worldX;
      float center = (float)GameWorld2.viewWidth / 2.0F + left;
      // A unit left of the view centre dashes right, and one at or right of it dashes left, so it
      // crosses the centre on its way out.
      this.dashToSide(this.positionX < center ? 1 : -1);
   }

   public final void aimAtEnemy(PlayerShip target, int spread, int margin) {
      float worldX = (float)GameWorld2.worldX;
      float selfX = this.positionX - worldX;
      float targetX = target.positionX - worldX;
      float minX = (float)(this.originX - this.minX);
      float maxX = (float)(GameWorld2.viewWidth - (this.offsetY + this.maxX));
      // Prefers the nearer of two clamped points, target plus minDistance minus margin and target
      // plus maxDistance plus margin. It then limits the step to aimSpread plus spread on either
      // side of the unit.
      float nearX = (float)this.minDistance + targetX;
      float clampedNear = MathUtil.clamp(nearX - (float)margin, minX, maxX);
      float clampedFar = MathUtil.clamp(targetX + (float)this.maxDistance + (float)margin, minX, maxX);
      float preferredX = MathUtil.min(clampedNear, clampedFar);
      float reach = (float)(this.aimSpread + spread);
      // Example: target 500, minDistance 0, maxDistance 4096, margin 0 and range 100..1800 give
      // min(500, 1800) = 500; with selfX 900 and reach 200 the result is 700.
      float result = MathUtil.clamp(preferredX, selfX - reach, selfX + reach);
      this.stateId2 = 1;
      this.targetAngle3 = result;
      this.setTargetAngle(this.moveSpeed, 720);
   }

   public final boolean tryAttackNearest(boolean approach) {
      // targetId3 is the argument to MathUtil.chance, and 0 never attacks.
      if (this.targetId3 == 0) {
         return false;
      } else if (!MathUtil.chance(this.targetId3)) {
         return false;
      } else {
         float worldX = (float)GameWorld2.worldX;
         float selfX = this.positionX - worldX;
         float minX = (float)(this.originX - this.minX);
         float maxX = (float)(GameWorld2.viewWidth - (this.offsetY + this.maxX));
         GameWorld2 world = GameWorld2.instance;
         PlayerShip[] ships = world.players;
         int count = world.playerCount;
         PlayerShip nearest = null;
         float nearestDistance = Float.MAX_VALUE;
         float nearestX = 0.0F;

         for(int i = 0; i < count; ++i) {
            PlayerShip ship = ships[i];
            float shipX = ship.positionX - worldX;
            UnitDefinition definition = ship.shipData;
            float edge;
            // Uses the hitbox edge of the ship that faces this unit.
            if (shipX < selfX) {
               edge = (float)ship.hitBox.right;
            } else {
               edge = (float)ship.hitBox.left;
            }

            shipX += edge;
            // A ship counts only when this unit's top (positionY plus minY) is less than the
            // ship's top edge and the edge x lies inside the allowed range.
            if (this.positionY + (float)this.minY < ship.positionY + (float)ship.hitBox.top && shipX >= minX && shipX <= maxX) {
               float distance = Math.abs(shipX - selfX);
               // attackRange / 16 uses integer division and sets a minimum gap, so nearer ships
               // are skipped; on equal distance the later ship wins.
               if (!(distance < this.attackRange / 16) && !(distance > nearestDistance)) {
                  nearestDistance = distance;
                  nearest = ship;
                  nearestX = shipX;
               }
            }
         }

         if (nearest == null) {
            return false;
         } else {
            float direction = Math.copySign(1.0F, nearestX - selfX);
            // Aims hitOffset past the ship's near edge, away from this unit.
            float attackX = nearestX + direction * (float)this.hitOffset;
            float clampedX = MathUtil.clamp(attackX, minX, maxX);
            this.stateId2 = 1;
            this.targetAngle3 = clampedX;
            // attackRange is the travel speed here, and readFrom defaults it to moveSpeed.
            this.setTargetAngle(this.attackRange, 720);
            this.smoothAngle();
            if (approach) {
               // approachTarget passes false when it calls this method, so the two never recurse
               // into each other.
               this.approachTarget();
            }

            this.emitAt(this.fireEffectId);
            return true;
         }
      }
   }

   public final void idleOrSearch() {
      float targetX = this.targetAngle3 + (float)GameWorld2.worldX;
      float distance = Math.abs(targetX - this.positionX);
      float speed = this.currentAngle;
      // ratio is 0.5, so the threshold works out to a quarter of the current speed: at speed 400
      // the slowdown to 0 starts within 100 units.
      float ratio = 360 / 720.0F;
      if (this.targetAngle != 0.0F && distance < (0.0F - speed) * ratio / 2.0F + speed * ratio) {
         this.setTargetAngle(0.0F, 360);
      }

      float current = this.currentAngle;
      // Keeps moving while speed is positive and moveTowards returns true. Otherwise it tries an
      // attack, and failing that it returns to state 0 with the next decision randomInt(240, 720)
      // ticks away.
      if (!(current > 0.0F && this.moveTowards(targetX, this.positionY, current))) {
         if (!this.tryAttackNearest(true)) {
            this.stateId2 = 0;
            int now = GameWorld.currentTick;
            this.nextActionTick = now + MathUtil.randomInt(240, 720);
         }
      }
   }

   public final void updateEffect() {
      if (this.effectKind != -1) {
         short lowPower = this.minPower;
         int range = this.moveSpeed - lowPower;
         // power maps currentAngle from minPower..moveSpeed onto 0..1: minPower 100, moveSpeed 500
         // and speed 300 give 0.5.
         float power = MathUtil.clamp((float)(this.currentAngle - (float)lowPower) / (float)range, 0.0F, 1.0F);
         int turnSign = !(this.driftX < 0.0F) ? 1 : -1;
         float scale;
         // When the drift sign differs from facingSign the effect shrinks to a fifth, so 0.5
         // becomes 0.1.
         if (turnSign != this.facingSign) {
            scale = power * 0.2F;
         } else {
            scale = power;
         }

         this.effect.scale = scale;
         this.effect.speedScale = this.driftX;
         this.effect.originY = this.driftY;
         this.effect.copyTransform(this.sprite);
         this.effect.draw(GameWorld.scrollTick);
         this.effect.refreshBounds();
      }
   }

   public final void approachTarget() {
      float targetX = this.targetAngle3 + (float)GameWorld2.worldX;
      float distance = Math.abs(targetX - this.positionX);
      float speed = this.currentAngle;
      float ratio = 360 / 720.0F;
      // Uses the same slowdown threshold as idleOrSearch, and also sets flag 4.
      if (this.targetAngle != 0.0F && distance < (0.0F - speed) * ratio / 2.0F + speed * ratio) {
         this.flags |= 4;
         this.setTargetAngle(0.0F, 360);
      }

      float current = this.currentAngle;
      if (!(current > 0.0F && this.moveTowards(targetX, this.positionY, current))) {
         // Arrival after dashToSide (flag 256) removes the unit from the world and ends here.
         if ((this.flags & 256) != 0) {
            GameWorld2.instance.removeSprite(this);
            return;
         }

         // Flag 8 limits this conversion to the first arrival. A waitTicks of 0 stays 0, so state
         // 0 dashes out at its next decision.
         if ((this.flags & 8) == 0) {
            this.flags |= 8;
            if (this.waitTicks < 0) {
               this.waitTicks = Integer.MAX_VALUE;
            } else if (this.waitTicks > 0) {
               this.waitTicks = this.waitTicks + GameWorld.currentTick;
            }

            // With flagMask bit 256 and no time limit, setDelays(720, 3600) is applied.
            if ((this.flagMask & 256) != 0 && this.waitTicks == Integer.MAX_VALUE) {
               this.setDelays(720, 3600);
            }
         }

         this.flags |= 4;
         int now = GameWorld.currentTick;
         short cooldown = this.cooldownTicks;
         // retargetTick lies cooldownTicks ahead with a random spread of a quarter of it, and
         // onPrepare waits for it before it tries the attack path again.
         this.retargetTick = now + MathUtil.randomSpread(cooldown, cooldown / 4);
         if (!this.tryAttackNearest(false)) {
            this.stateId2 = 0;
            int tick = GameWorld.currentTick;
            this.nextActionTick = tick + MathUtil.randomInt(240, 720);
         }
      }
   }

   @Override
   public final void addVelocity(float dx, float dy, int duration) {
      super.addVelocity(dx, dy, duration);
      // rotationSpeed is zeroed after the base call, so a push leaves this unit with no rotation
      // speed.
      this.rotationSpeed = 0.0F;
   }

   @Override
   public void onSpawn() {
      // State 3 makes onPrepare only smooth, update the effect, apply the default move and commit
      // the position.
      this.stateId2 = 3;
      super.onSpawn();
   }

   @Override
   public final void onSpawnFinished() {
      // Only a unit in the transition state moves to state 1; other states are kept.
      if (this.stateId2 == 4) {
         this.stateId2 = 1;
      }

   }

   @Override
   public final void onAttach(Object source, SpriteEffect spriteEffect, Affine2 transform) {
      super.onAttach(source, spriteEffect, transform);
      int sign = (this.spawnId & 1) * 2 - 1;
      float y = this.positionY;
      byte maxJitter = 12;
      // Vertical jitter of 4 to 12 units; the low bit of spawnId picks up or down.
      int jitter = MathUtil.randomInt(4, maxJitter);
      this.positionY = y + (float)(sign * jitter);
      int depth = (int)(GameWorld2.worldRight - this.positionY);
      // Computed after the jitter, so drawFlags uses the adjusted y.
      int spriteIndex = this.depth - depth;
      this.sprite.drawFlags = spriteIndex;
      this.flags |= 4;
      this.flagMask = spriteEffect.flags;
      short attackId = spriteEffect.attackId;
      // attackId is rescaled by 720/30, that is times 24, so 5 becomes 120.
      this.waitTicks = attackId * 720 / 30;
      this.stepMode = spriteEffect.eventId;
      // bonusSpeed is the dash speed, opacity percent of moveSpeed: 500 at 150 gives 750.
      this.bonusSpeed = (short)(this.moveSpeed * spriteEffect.opacity / 100);
      if ((this.extraFlags & 262144) != 0) {
         // With this flag the right margin grows on screens wider than 1920: a width of 2560 adds
         // 640 to offsetY.
         int widthDelta = GameWorld2.screenWidth - 1920;
         int shiftedY = widthDelta + this.offsetY;
         this.offsetY = (short)shiftedY;
      }

      boolean effectsEnabled;
      if ((GameWorld2.level.flags & 2) != 0) {
         effectsEnabled = true;
      } else {
         effectsEnabled = false;
      }

      // With level flag bit 2 clear, effectKind becomes -1, which every effect path checks.
      if (!effectsEnabled) {
         this.effectKind = -1;
      }

      if (this.effectKind != -1) {
         this.effect.layer = 2;
         this.effect.drawFlags = 40960;
         this.effect.setKind(this.effectKind);
         this.effect.copyTransform(this.sprite);
         this.effect.configure(-1, 96, true);
         this.effect.spawn(0, 0);
      }

      this.initialize(spriteEffect);
      short transitionLength = spriteEffect.pivotX;
      // A positive pivotX starts an entry transition. Unless effect flag 64 is set, state 4 keeps
      // onPrepare idle until onSpawnFinished switches it to 1.
      if (transitionLength > 0) {
         int effectFlags = spriteEffect.flags;
         if ((effectFlags & 64) == 0) {
            this.stateId2 = 4;
         }

         this.startTransition(transitionLength, spriteEffect.sortKey, spriteEffect.rotationMin, 100, (effectFlags & 32) != 0, (effectFlags & 128) != 0);
      }
   }

   @Override
   public final void onActivate() {
      this.waitTicks = 0;
      // -1 is below any tick from 0 upward, so state 0 decides on its next onPrepare.
      this.nextActionTick = -1;
   }

   @Override
   public void append(PoolNode node) {
      PlayerUnit other = (PlayerUnit)node;
      // Copies only the tuning fields that readFrom reads. flagMask, waitTicks, stepMode and
      // bonusSpeed come from onAttach instead.
      this.originX = other.originX;
      this.offsetY = other.offsetY;
      this.moveSpeed = other.moveSpeed;
      this.attackRange = other.attackRange;
      this.targetId3 = other.targetId3;
      this.hitOffset = other.hitOffset;
      this.fireEffectId = other.fireEffectId;
      this.cooldownTicks = other.cooldownTicks;
      this.aimSpread = other.aimSpread;
      this.minDistance = other.minDistance;
      this.maxDistance = other.maxDistance;
      this.minPower = other.minPower;
      this.effectKind = other.effectKind;
      this.copyFrom(other);
   }

   @Override
   public PoolNode newInstance() {
      return new PlayerUnit();
   }

   @Override
   public final void readFrom(ByteReader reader) {
      // These defaults are set before the base record is read.
      this.depth = 12288;
      this.collisionLayer = 6;
      super.readFrom(reader);
      // each following bit marks an optional field in the stream
      int bits = reader.readBits(9) << 1;
      this.originX = (short)reader.readShort();
      this.offsetY = (short)reader.readShort();
      // Each shift right before a test walks the nine bits from bit 0: the extraFlags 262144 flag,
      // then attackRange, targetId3, hitOffset, fireEffectId, minDistance, maxDistance, minPower
      // and effectKind.
      bits >>= 1;
      // -(bits & 1) is either all ones or zero, so the flag is set only when the bit is 1.
      this.extraFlags |= 262144 & -(bits & 1);
      short speed = (short)reader.readShort();
      this.moveSpeed = speed;
      // attackRange defaults to moveSpeed unless bit 1 provides it.
      this.attackRange = speed;
      bits >>= 1;
      if ((bits & 1) != 0) {
         this.attackRange = (short)reader.readShort();
      }

      bits >>= 1;
      if ((bits & 1) != 0) {
         this.targetId3 = (short)reader.readByte();
      }

      // hitOffset defaults to minX minus maxX unless bit 3 provides it.
      this.hitOffset = (short)(this.minX - this.maxX);
      bits >>= 1;
      if ((bits & 1) != 0) {
         this.hitOffset = (short)reader.readShort();
      }

      bits >>= 1;
      if ((bits & 1) != 0) {
         this.fireEffectId = (short)reader.readShort();
      }

      int cooldown = reader.readShort();
      // Uses the same times-24 scaling as waitTicks, so 30 becomes 720.
      this.cooldownTicks = (short)(cooldown * 720 / 30);
      this.aimSpread = (short)reader.readShort();
      bits >>= 1;
      if ((bits & 1) != 0) {
         this.minDistance = (short)reader.readShort();
      }

      bits >>= 1;
      if ((bits & 1) != 0) {
         this.maxDistance = (short)reader.readShort();
      }

      bits >>= 1;
      if ((bits & 1) != 0) {
         this.minPower = (short)reader.readShort();
      }

      bits >>= 1;
      if ((bits & 1) != 0) {
         this.effectKind = (short)reader.readShort();
      }
   }

   @Override
   public void afterInit(SpriteEffect spriteEffect) {
      this.retargetTick = -1;
      PlayerShip target;
      // With a time limit and a cached target, the unit aims near it with reach widened by 1000
      // and margin 500. Otherwise it dashes across the view.
      if (this.waitTicks != 0 && (target = this.getCachedTarget()) != null) {
         this.aimAtEnemy(target, 1000, 500);
      } else {
         this.dashTowardCenter();
      }

      float worldX = (float)GameWorld2.worldX;
      float distance = Math.abs(worldX + this.targetAngle3 - this.positionX);
      short speed = this.moveSpeed;
      float startSpeed = spriteEffect.paletteA * speed / 100.0F;
      float endSpeed = speed * spriteEffect.paletteB / 100.0F;
      // Gives the time to cover distance, scaled by paletteC percent, while speed ramps linearly
      // from start to end, which is distance over their mean. Example: 1000 units, speeds 200 and
      // 400 and paletteC 100 give 3.33, a duration of 2400.
      float travelTime = distance * spriteEffect.paletteC / 100.0F * 2.0F / (startSpeed + endSpeed);
      // Sets startSpeed with no ramp, and ramps to endSpeed only when the two differ.
      this.setTargetAngle(startSpeed, 0);
      if (endSpeed != startSpeed) {
         int duration = Math.round(travelTime * 720.0F);
         this.setTargetAngle(endSpeed, duration);
      }

   }

   @Override
   public final void draw(ColorTrack track) {
   }

   @Override
   public final void onTick() {
      if (this.effectKind != -1) {
         // The trailing effect is queued for drawing only when visible, and before the base tick.
         if (GameWorld2.isVisibleSprite(this.effect)) {
            GameWorld2.addDrawable(this.effect);
         }
      }

      super.onTick();
   }

   @Override
   public void onPrepare() {
      this.smoothAngle();
      this.smoothRotation();
      switch(this.stateId2) {
      case 0:
         int now = GameWorld.currentTick;
         if (now >= this.nextActionTick) {
            // Once past waitTicks the unit leaves toward stepMode, and 0 picks a side at random.
            if (now > this.waitTicks) {
               this.dashToSide(this.stepMode);
            } else if (now >= this.retargetTick) {
               // After retargetTick it attacks if possible. Otherwise it picks a new point near
               // itself when the cached target's gap lies within minDistance..maxDistance, and
               // moves toward the target when it doesn't. With no target it also picks a point
               // near itself.
               if (!this.tryAttackNearest(true)) {
                  PlayerShip target = this.getCachedTarget();
                  if (target != null) {
                     float gap = this.positionX - target.positionX;
                     boolean inRange;
                     if (gap >= (float)this.minDistance && gap <= (float)this.maxDistance) {
                        inRange = true;
                     } else {
                        inRange = false;
                     }

                     if (inRange) {
                        this.aimAtTarget();
                     } else {
                        this.aimAtEnemy(target, 0, 0);
                        this.smoothAngle();
                        this.approachTarget();
                     }
                  } else {
                     this.aimAtTarget();
                  }
               }
            } else {
               this.aimAtTarget();
            }
         }
         break;
      case 1:
         this.approachTarget();
         break;
      case 2:
         this.idleOrSearch();
         break;
      case 3:
      default:
         break;
      case 4:
         // State 4 returns before the effect update, moveTowardDefault and commitPosition.
         return;
      }

      this.updateEffect();
      this.moveTowardDefault(GameWorld.cameraScale);
      this.commitPosition();
   }
}
