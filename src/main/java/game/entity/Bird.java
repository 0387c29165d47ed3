/*
 * Moves a flyer in ballistic arcs between landings on the ground line worldRight. At each landing
 * it chooses whether to glide idly, swing toward the cached target or strike. Per-tick work enters
 * through onAdded, which advances the sprite and dispatches on state2; updateRotation integrates
 * the arc, makes the landing decision and turns the sprite toward the target. The enter methods
 * and prepareLaunch all end in setArc, which turns a height, a gravity and a screen-relative x
 * into drift velocities and the landFrame tick. Timers hold absolute ticks compared against
 * GameWorld.currentTick, and the configuration read by readFrom is copied between pooled instances
 * by append.
 */
package game.entity;

import app.level.SpriteEffect;
import app.mesh.MeshBuilder;
import math.Affine2;
import mojo.ByteReader;
import mojo.PoolNode;
import util.MathUtil;

public final class Bird extends TrackingSprite {
  /// --- Mode/state management ---
  /// Current movement phase (0, 2, 3 or 4), choosing the next arc on landing.
  public int phase4;
  /// Timers and arc frames, all expressed in game ticks.
  public int idleTimer;
  /**
   * Tick after which a landing may make a new strike, idle or swing decision; -1 forces a decision
   * at the next landing, and Integer.MAX_VALUE, set when trapped, blocks any decision.
   */
  public int nextFrame;
  /**
   * Used as a tick, not an amount: strikes and relaunches wait until currentTick passes it,
   * prepareLaunch sets it past landFrame, and tryAttack pushes it later.
   */
  public int damage;
  /**
   * Tick at which the current arc is expected to land; while the bird descends before it, it
   * levels out instead of facing the target.
   */
  public int landFrame;
  /**
   * Apex tick of a launch arc; state 4 holds the first strike frames until then.
   */
  public int settleFrame;
  /**
   * Screen-relative x that trapped hover arcs head toward, 1000 beyond one side of the view.
   */
  public float peakY;
  /// Gravity of the current arc.
  public int verticalSpeed;

  /// --- Sprite/speed configuration ---
  /// Gravity of idle glide arcs.
  public short flightSpeed;
  /// Ticks until the next decision after choosing an idle glide.
  public short recoverFrames;
  /// Random horizontal distance range of idle glides.
  public short aimRangeMin;
  public short aimRangeMax;
  /// Random height range of idle glides.
  public short edgeMin;
  public short edgeMax;
  /// Percent roll that must be reached to glide idly instead of swinging toward the target.
  public short returnChance;
  /**
   * Gravity of swing and hover arcs.
   */
  public short hoverOffset;
  /// Ticks until the next decision after a swing.
  public short cooldownFrames;

  /// --- Target search/projectile aiming ---
  public short pullScale;
  /**
   * Together with pullScale, the horizontal distance within which a swing aims past the target
   * instead of stepping toward it.
   */
  public short reachRange;
  /**
   * Bound of the random extra height added to swing and hover arcs.
   */
  public short jitterRange;
  /**
   * Lowest swing and hover arc height; clampOffset is added to the worldRight-to-viewBottom
   * distance to form the highest.
   */
  public short clampMin;
  public short clampOffset;
  /**
   * Percent roll a landing must stay below to strike, provided the sprite is visible and the
   * damage tick has passed.
   */
  public short strikeChance;
  /**
   * Gravity of launch arcs.
   */
  public short dropSpeed;
  /**
   * Base of the random roll that, times the level's effective stat, sets the delay before the next
   * strike; stored in ticks.
   */
  public short baseSpeed;
  /**
   * Largest horizontal step of one hover arc, set on attach as a percentage of pullScale.
   */
  public int maxDrift;

  /// --- Turning ---
  /// Maximum turning rate in degrees, scaled by the frame scale.
  public short tiltRate;
  /**
   * Largest tilt from upright toward the target, in degrees.
   */
  public short launchAngle;
  /**
   * Current sprite rotation in radians.
   */
  public float angle;
  /**
   * Bit 1 makes tryRelaunch wait while the sprite plays; bit 2 makes state 4 play the frames after
   * spriteFrame instead of restoring frames.
   */
  public short flags5;

  /// Animation ids played on striking, landing and launching; -1 when unset.
  public short animStart;
  public short animLoop;
  public short animLand;
  public short animReturn;
  /// Strike frame set, and the frame it holds until the settle frame.
  public short spriteId;
  public short spriteFrame;

  /// Frames applied on attach and after a strike.
  public short[] frames;

  /**
   * -1 marks each animation and strike frame as absent, so onAttach can fill spriteFrame and
   * tryRelaunch can skip the windup loop.
   */
  public Bird() {
    animStart = -1;
    animLoop = -1;
    animLand = -1;
    animReturn = -1;
    spriteId = -1;
    spriteFrame = -1;
  }

  @Override
  public void onAdded() {
    // When updateState reports true, nothing else runs this tick.
    if (updateState()) {
      return;
    }
    final var scrollTick = GameWorld.scrollTick;
    final var s = sprite;

    s.advance(scrollTick);
    fire(scrollTick);
    advanceAnim(scrollTick);
    // Every listed state except 6 first advances and turns the arc through updateRotation; state 6
    // moves within the area and updates the pause instead.
    switch (state2) {
      default:
        break;
      case 0:
        updateRotation();
        tickRespawn();
        break;
      case 2:
        updateRotation();
        tryRelaunch();
        tickAmbientSound();
        break;
      case 3:
        updateRotation();
        // The launch starts only after the windup animation started by tryRelaunch has finished.
        if (!s.isPlaying()) {
          prepareLaunch();
        }
        break;
      case 4:
        updateRotation();
        if (!s.isPlaying()) {
          // Until the arc's apex the strike frames up to spriteFrame are held; afterwards bit 2 of
          // flags5 chooses between playing the rest of the strike set and restoring frames, and
          // the bird returns to state 2.
          if (GameWorld.currentTick <= settleFrame) {
            s.setFrameRange(spriteId, 0, spriteFrame, 1);
          } else {
            if ((flags5 & 2) != 0) {
              s.setRange(spriteFrame + 1, s.selectFrame(spriteId).widthHint, 1);
            } else {
              setTintFromArray(frames);
            }
            state2 = 2;
            tryRelaunch();
          }
        }
        break;
      case 6:
        moveWithinArea(GameWorld2.screenScale[state], 0f, 0f);
        commitPosition();
        updatePause();
        break;
    }
    updateHead();
    updateTail();
  }

  @Override
  public void onHitByEnemy(PlayerShip entry) {
    if (isPaused()) {
      return;
    }
    // Hits from entries with flag bit 2 set leave the tracked target unchanged.
    if ((entry.flags & 2) == 0) {
      trackTarget(entry);
    }
    // During a strike (phase 4) the hit is answered with area damage, and the base handling is
    // skipped.
    if (phase4 == 4) {
      applyAreaDamage(entry, 2f);
      return;
    }
    super.onHitByEnemy(entry);
  }

  @Override
  public float applyDamage(Actor target, float value) {
    // Damage reaches the base class only while paused; otherwise nothing is applied and 0 is
    // returned.
    if (!isPaused()) {
      return 0f;
    }
    return super.applyDamage(target, value);
  }

  @Override
  public void onPush(PushSprite effect, float offsetX, float offsetY) {
    applyKnockback(offsetX, offsetY, effect.attackRange, 48);
  }

  /// ======== Mode/state transitions ========
  /// Advances the arc, picks the next phase on landing and turns toward the target.
  public void updateRotation() {
    final var phase = this.phase4;
    final var s = this.sprite;

    // Phase 4 has no arc because its drift was zeroed when the strike was chosen, so it is only
    // moved and turned.
    if (phase == 0 || phase == 2 || phase == 3) {
      final var cameraScale = GameWorld.cameraScale;

      // verticalSpeed acts as gravity, so driftY climbs from negative (rising) to positive, with y
      // growing downward; landing needs descent and positionY at or past worldRight.
      driftY += cameraScale * verticalSpeed;
      if (driftY > 0f && positionY >= GameWorld2.worldRight) {
        emitAt(animLand);
        // Flag 8 makes the idle timer start on the first landing only.
        if ((flags & 8) == 0) {
          updateTimer();
        }
        final var transition = GameWorld.currentTick;
        // Flag 256 marks the trapped state; once it is set, every landing just repeats the current
        // phase, so a trapped bird keeps hovering toward peakY.
        if ((flags & 256) == 0 && transition > idleTimer) {
          enterTrapped();
        } else if ((flags & 256) == 0 && transition > nextFrame) {
          final var visibleLeft = GameWorld2.isVisibleSprite(s);
          final var strikeFrame = GameWorld.currentTick;
          final var strikeRoll = MathUtil.randomInt(99);
          // A strike needs visibility, a tick past damage and a roll below strikeChance; with
          // strikeChance 30, a roll of 12 strikes and a roll of 45 falls through.
          if (visibleLeft && strikeFrame > damage && strikeRoll < strikeChance) {
            this.phase4 = 4;
            this.flags |= 4;
            this.driftX = 0f;
            this.driftY = 0f;
            this.settleFrame = 0;
          } else {
            final var returnRoll = MathUtil.randomInt(99);
            // A visible bird glides idly when the roll reaches returnChance; an invisible bird
            // always swings.
            if (visibleLeft && returnRoll >= returnChance) {
              this.phase4 = 0;
              nextFrame = transition + recoverFrames;
              enterIdle();
            } else {
              this.phase4 = 3;
              nextFrame = transition + cooldownFrames;
              enterSwing();
            }
          }
        } else if (phase4 == 0) {
          enterIdle();
        } else if (phase4 == 2) {
          enterHover();
        } else if (phase4 == 3) {
          enterSwing();
        }
      }
    }

    moveWithPhysics(GameWorld.cameraScale);
    {
      final var cameraScale = GameWorld.cameraScale;
      float nextAngle;
      final var maxAngle = GameWorld.currentTick;
      // Degrees to radians; the target angle is measured from straight up (0,-1), clamped to
      // ±launchAngle, and is 0 without a target.
      final var downAngle = launchAngle * 0.017453292F;
      final var target = getCachedTarget();
      final var targetAngle = target != null
          ? MathUtil.angleBetween(
              0f,
              -1f,
              target.positionX - positionX,
              target.positionY - positionY
          )
          : 0f;

      nextAngle = MathUtil.clamp(targetAngle, -downAngle, downAngle);
      if (maxAngle < landFrame && driftY > 0f) {
        nextAngle = 0f;
      }
      final var previousAngle = angle;
      // With tiltRate 90 and cameraScale 0.5, about 0.785 rad is allowed per call, so a turn from
      // 0 toward 1 rad stops at 0.785 and finishes on the next call.
      final var turnLimit = tiltRate * 0.017453292F * cameraScale;

      nextAngle = MathUtil.angleDelta(previousAngle, nextAngle);
      nextAngle = MathUtil.clamp(nextAngle, -turnLimit, turnLimit);
      angle = previousAngle + nextAngle;
      s.setRotation(angle);
    }
    commitPosition();
  }

  @Override
  public void onRemove() {
    super.onRemove();
    // After the base removal, one more update pass runs.
    onAdded();
  }

  @Override
  public boolean tryAttack(Actor target, int phase) {
    // The damage tick moves later by phase, delaying the next strike and relaunch; true is
    // returned whatever the base call does.
    damage += phase;
    super.tryAttack(target, phase);
    return true;
  }

  /// ======== Mode/state transitions ========
  public void enterTrapped() {
    resetVelocity();
    // Sets the trapped flag 256 and clears the strike flag 4; the MAX_VALUE nextFrame then blocks
    // further decisions.
    flags = (flags | 0x100) & ~4;
    nextFrame = Integer.MAX_VALUE;

    // The exit side follows the current horizontal drift: leftward drift aims 1000 past the left
    // edge, any other 1000 past viewWidth.
    peakY = driftX < 0f ? -1000f : GameWorld2.viewWidth + 1000;
    setDelays(0, 720);
    pendingState = 0;
    phase4 = 2;
    enterHover();
  }

  /// ======== Mode/state transitions ========
  public void enterSwing() {
    final var target = getCachedTarget();
    // Without a target the bird glides idly instead.
    if (target == null) {
      enterIdle();
      return;
    }
    final var worldX = target.positionX;
    final var targetX = target.positionY;
    final var dx = worldX - positionX;
    final var dir = Math.copySign(1f, dx);
    float swingTarget;

    // When close enough, the swing aims a random offset past the target, and nextFrame -1 makes
    // the next landing decide again; otherwise it steps by a random distance toward the target.
    if (Math.abs(dx) <= pullScale + reachRange) {
      nextFrame = -1;
      swingTarget = worldX + dir * MathUtil.randomFloatRange(200f, 100f);
    } else {
      swingTarget = positionX + dir * MathUtil.randomFloatRange(pullScale, reachRange);
    }
    // The result becomes screen-relative and is kept 80 inside each edge.
    swingTarget = MathUtil.clamp(swingTarget - GameWorld2.worldX, 80, GameWorld2.viewWidth - 80);
    final var minHeight = clampMin;
    final var maxHeight = (int) (GameWorld2.worldRight - GameWorld2.viewBottom) + clampOffset;
    final var height = (int) (GameWorld2.worldRight - targetX)
        + MathUtil.randomInt(jitterRange);

    // The clamped height is offset by positionY - worldRight, so it counts from the ground line
    // rather than from the current position.
    setArc((int) (positionY - GameWorld2.worldRight) + MathUtil.clampInt(height, minHeight, maxHeight), hoverOffset, swingTarget);
  }

  /// ======== Mode/state transitions ========
  public void enterIdle() {
    final var relative = positionX - GameWorld2.worldX;
    final var viewW = GameWorld2.viewWidth;
    final var dir = (MathUtil.randomBits(1) & 1) * 2 - 1;
    // Within 200 of an edge the glide turns back inward; otherwise the direction is a random ±1.
    // With viewWidth 1000, relative 900 gives -1, and a glide of 150 targets 750.
    final var offscreen = relative < 200f
        ? 1
        : relative > viewW - 200
            ? -1
            : dir;
    final var glide = MathUtil.randomFloatRange(aimRangeMin, aimRangeMax);
    final var minX = 80f;
    final var maxX = viewW - 80;
    var targetX = relative + offscreen * glide;

    targetX = MathUtil.clamp(targetX, minX, maxX);
    final var minHeight = edgeMin;
    final var maxHeight = edgeMax + (int) (GameWorld2.worldRight - GameWorld2.viewBottom);
    final var height = MathUtil.randomRange(minHeight, maxHeight);

    setArc((int) (positionY - GameWorld2.worldRight) + height, flightSpeed, targetX);
  }

  /// ======== Mode/state transitions ========
  public void setArc(int height, int gravity, float targetX) {
    // Screen-relative distance from the current position to targetX.
    final var horizontal = targetX - (positionX - GameWorld2.worldX);
    final var speed = gravity;
    // Rise time at constant gravity is t = sqrt(2h/g), and the arc lasts 2t. For h 200 and g 100,
    // t is 2, driftY is -200, a horizontal of 400 gives driftX 100, and landFrame is now + 2880.
    // Height and gravity must be positive; zero height gives t 0, and a negative one gives NaN.
    final var fallTime = (float) Math.sqrt(height * 2f / speed);

    driftX = horizontal / 2f / fallTime;
    driftY = -(speed * fallTime);
    verticalSpeed = speed;
    landFrame = GameWorld.currentTick + (int) Math.floor(fallTime * 2f * 720f);
  }

  /// ======== Mode/state transitions ========
  public void enterHover() {
    // peakY is screen-relative, so adding worldX gives a world x.
    final var rightScreen = GameWorld2.worldX + peakY;
    final var height = GameWorld2.worldRight
        + (GameWorld2.viewBottom - GameWorld2.worldRight) * 0.8f;
    var horizontal = rightScreen - positionX;
    final var relative = positionX;
    final var maxHorizontal = maxDrift;
    final var shift = relative - GameWorld2.worldX;
    // The step toward peakY is limited to ±maxDrift, then made screen-relative by adding shift,
    // because setArc takes screen x.
    horizontal = MathUtil.clamp(horizontal, -maxHorizontal, maxHorizontal) + shift;
    final var minHeight = clampMin;
    final var maxHeight = (int) (GameWorld2.worldRight - GameWorld2.viewBottom) + clampOffset;
    final var height2 = (int) (GameWorld2.worldRight - height)
        + MathUtil.randomInt(jitterRange);

    setArc((int) (positionY - GameWorld2.worldRight) + MathUtil.clampInt(height2, minHeight, maxHeight), hoverOffset, horizontal);
  }

  /// ======== Mode/state transitions ========
  public void updateTimer() {
    flags |= 8;
    // idleTimer holds a duration until this call: negative never expires, positive becomes an
    // absolute tick, and zero traps at once.
    if (idleTimer < 0) {
      idleTimer = Integer.MAX_VALUE;
    } else if (idleTimer > 0) {
      idleTimer += GameWorld.currentTick;
    }
    if (idleTimer == 0) {
      enterTrapped();
    }
  }

  /// ======== Mode/state transitions ========
  public void tryRelaunch() {
    final var s = this.sprite;
    // Holds whether the sprite is still playing; with flags5 bit 1 the bird waits for it to end,
    // otherwise frames are restored once it has ended.
    var finished = s.isPlaying();
    if (finished && (flags5 & 1) != 0) {
      return;
    }
    if (!finished) {
      setTintFromArray(frames);
    }
    final var currentTick = flags;
    // A launch requires the strike flag 4 set by updateRotation, flag 8192 clear, a tick past
    // damage and a visible sprite.
    if ((currentTick & 4) == 0 || (currentTick & 8192) != 0
        || GameWorld.currentTick <= damage || !GameWorld2.isVisibleSprite(s)) {
      return;
    }
    // With a windup loop, state 3 plays it and onAdded launches when it ends; if it has already
    // ended, the launch is immediate.
    if (animLoop != -1) {
      state2 = 3;
      emitAt(animStart);
      setTint(animLoop);
      if (!s.isPlaying()) {
        prepareLaunch();
      }
    } else {
      prepareLaunch();
    }
  }

  /// ======== Mode/state transitions ========
  public void prepareLaunch() {
    state2 = 4;
    final var target = getCachedTarget();
    // Without a target only the strike frames start; phase and flag 4 stay, so once state 4
    // returns to state 2, tryRelaunch tries again.
    if (target != null) {
      phase4 = 3;
      this.flags &= ~4;
      final var worldX = target.positionX;
      final var dir = Math.copySign(1f, worldX - this.positionX);
      final var screenMin = -200f;
      final var screenMax = GameWorld2.viewWidth + 200;
      // Aims a random offset past the target, allowing up to 200 beyond either screen edge.
      final var relative = MathUtil.clamp(worldX + dir * MathUtil.randomFloatRange(200f, 100f) - GameWorld2.worldX, screenMin, screenMax);
      final var farHeight = (int) (GameWorld2.worldRight - GameWorld2.viewBottom);
      // Height is the target's distance from the ground line plus up to 300, kept between 500 and
      // farHeight.
      final var near = (int) Math.abs(target.positionY - GameWorld2.worldRight);
      final var random = MathUtil.randomRange(near, near + 300);
      final var height = MathUtil.clampInt(random, 500, farHeight);

      setArc((int) (positionY - GameWorld2.worldRight) + height, dropSpeed, relative);
      final int dt = GameWorld.currentTick;
      final int dy = GameWorld2.level.effectiveStat(this);
      final var min = baseSpeed;
      final var max = min * 4 / 3;
      final var roll = MathUtil.randomRange(min, max);
      final var travel = landFrame - dt;

      // Adding 50 rounds raw / 100 to the nearest tick for non-negative raw; a stat of 100 and a
      // roll of 720 give 72050, so damage becomes landFrame + 720.
      final var raw = dy * roll + 50;
      this.nextFrame = -1;
      // settleFrame is the apex, halfway through the flight.
      this.settleFrame = travel / 2 + dt;
      this.damage = landFrame + raw / 100;
    }
    emitAt(animReturn);
    final var spriteId = this.spriteId;
    final var frameStart = this.spriteFrame;

    this.sprite.setFrameRange(spriteId, 0, frameStart, 1);
  }

  @Override
  public void onAttach(Object entry, SpriteEffect effect, Affine2 state) {
    super.onAttach(entry, effect, state);
    // With pullScale 300 and opacity 50, maxDrift is 150.
    maxDrift = (short) (pullScale * effect.opacity / 100);
    // A duration that updateTimer turns into a tick; attackId 10 gives 240.
    idleTimer = effect.attackId * 720 / 30;
    final var spriteId = this.spriteId;
    // An unset spriteFrame defaults to the strike part's widthHint.
    if (spriteId != -1 && spriteFrame == -1) {
      spriteFrame = (short) MeshBuilder.parts[spriteId].widthHint;
    }
    setTintFromArray(frames);
    state2 = 2;
    nextFrame = GameWorld.currentTick + cooldownFrames;
    angle = 0f;
    final var rightDistance = (int) (GameWorld2.worldRight - positionY);
    // Closer than 50 to the ground line the bird swings at once; otherwise it makes an opening
    // hop.
    if (rightDistance < 50) {
      phase4 = 3;
      enterSwing();
    } else {
      phase4 = 0;
      // Odd spawnId hops right (+1), even hops left (-1).
      final var dir = (spawnId & 1) * 2 - 1;
      final var launchGap = MathUtil.randomRange(50, 150);
      final var swingTarget = MathUtil.randomInt(launchGap) * dir;
      final var launchDistance = (float) launchGap;
      // The hop rises launchGap in launchTime and falls rightDistance + launchGap in returnTime,
      // so landFrame is their sum; flightSpeed 100 with a gap of 50 gives a launchTime of 1.
      final var launchTime = (float) Math.sqrt(launchDistance * 2f / flightSpeed);

      driftX = swingTarget / 2 / launchTime;
      driftY = -(flightSpeed * launchTime);
      final var gravity = flightSpeed;
      final var hoverDistance = (float) (rightDistance + launchDistance);
      final var returnTime = (float) Math.sqrt(hoverDistance * 2f / gravity);

      verticalSpeed = gravity;
      landFrame = GameWorld.currentTick + (int) Math.floor((launchTime + returnTime) * 720f);
      updateTimer();
    }
  }

  @Override
  public void onActivate() {
    // A zero idleTimer makes the next landing trap the bird once currentTick is positive.
    idleTimer = 0;
  }

  /// ======== Materialization ========
  @Override
  public void append(PoolNode node) {
    // Copies only the configuration from the pooled source; arc state, timers and angle are not
    // copied, and the frames array reference is shared.
    final var source = (Bird) node;
    flags5 = source.flags5;
    frames = source.frames;
    animStart = source.animStart;
    animLoop = source.animLoop;
    animLand = source.animLand;
    animReturn = source.animReturn;
    spriteId = source.spriteId;
    spriteFrame = source.spriteFrame;
    flightSpeed = source.flightSpeed;
    recoverFrames = source.recoverFrames;
    aimRangeMin = source.aimRangeMin;
    aimRangeMax = source.aimRangeMax;
    edgeMin = source.edgeMin;
    edgeMax = source.edgeMax;
    returnChance = source.returnChance;
    hoverOffset = source.hoverOffset;
    cooldownFrames = source.cooldownFrames;
    pullScale = source.pullScale;
    reachRange = source.reachRange;
    jitterRange = source.jitterRange;
    clampMin = source.clampMin;
    clampOffset = source.clampOffset;
    strikeChance = source.strikeChance;
    dropSpeed = source.dropSpeed;
    baseSpeed = source.baseSpeed;
    tiltRate = source.tiltRate;
    launchAngle = source.launchAngle;
    headFrame = source.headFrame;
    tailFrame = source.tailFrame;
    copyFrom(source);
  }

  @Override
  public PoolNode newInstance() {
    return new Bird();
  }

  /// ======== Persistence: read ========
  @Override
  public void readFrom(ByteReader context) {
    depth = 28672;
    collisionLayer = 8;
    super.readFrom(context);
    var bits = 0;

    // Nine presence bits; the pre-shift by one lets each >>= 1 expose the next bit, starting at
    // bit 0, and bits 0 to 7 gate the optional shorts.
    bits = context.readBits(9) << 1;
    frames = context.readShortArray();
    if (((bits >>= 1) & 1) != 0) {
      animStart = (short) context.readShort();
    }

    if (((bits >>= 1) & 1) != 0) {
      animLoop = (short) context.readShort();
    }

    if (((bits >>= 1) & 1) != 0) {
      animLand = (short) context.readShort();
    }

    if (((bits >>= 1) & 1) != 0) {
      animReturn = (short) context.readShort();
    }

    if (((bits >>= 1) & 1) != 0) {
      spriteId = (short) context.readShort();
    }

    if (((bits >>= 1) & 1) != 0) {
      // An explicit spriteFrame also sets flags5 bit 2.
      flags5 |= 2;
      spriteFrame = (short) context.readShort();
    }

    if (((bits >>= 1) & 1) != 0) {
      headFrame = (short) context.readShort();
    }

    if (((bits >>= 1) & 1) != 0) {
      tailFrame = (short) context.readShort();
    }

    bits >>= 1;
    // Presence bit 8 becomes flags5 bit 1.
    flags5 = (short) (flags5 | bits & 1);
    flightSpeed = (short) context.readShort();
    // Durations are scaled by 720/30 into ticks, so a stored 15 becomes 360; stored values above
    // 1365 no longer fit a short.
    recoverFrames = (short) (context.readShort() * 720 / 30);
    aimRangeMin = (short) context.readShort();
    aimRangeMax = (short) context.readShort();
    edgeMin = (short) context.readShort();
    edgeMax = (short) context.readShort();
    returnChance = (short) context.readShort();
    hoverOffset = (short) context.readShort();
    cooldownFrames = (short) ((context.readShort() * 720 / 30));
    pullScale = (short) context.readShort();
    reachRange = (short) context.readShort();
    jitterRange = (short) context.readShort();
    clampMin = (short) context.readShort();
    clampOffset = (short) context.readShort();
    strikeChance = (short) context.readShort();
    dropSpeed = (short) context.readShort();
    baseSpeed = (short) ((context.readShort() * 720 / 30));
    tiltRate = (short) context.readShort();
    launchAngle = (short) context.readShort();
  }
}
