/*
 * Homing unit that, while its age in ticks lies inside the inclusive window [minWindow,
 * maxWindow], turns its heading toward a target actor by at most a fixed step per tick and keeps
 * its speed unchanged. The animator hands out targets through assignTarget. With no target, tick
 * retries at most once every 180 ticks, and it drops a target once that actor is no longer idle.
 * readFrom loads the window, turn rate and aim offset, and append copies them between pooled
 * instances. onPush, onActiveChanged and canRegister reset the targeting state.
 */
package game.entity;

import app.game2.GameUtils;
import app.level.PooledAction;
import math.Affine2;
import math.Point2;
import mojo.ByteReader;
import mojo.PoolNode;
import util.MathUtil;

public class HomingUnit extends Vehicle3
{
	public static final HomingUnit PROTOTYPE2;

	public int minWindow;

	public int maxWindow;

	public float turnRate3;

	public short aimOffsetY;

	public float currentSpeed;

	public int retargetTick;

	public HomingUnit()
	{
		// Defaults to the largest int so the steering window has no upper end unless readFrom
		// reads a bound.
		this.maxWindow = Integer.MAX_VALUE;
	}

	@Override
	public final boolean canRegister()
	{
		super.canRegister();

		this.currentSpeed = 0.0f;
		// With no target, the first retry in tick happens once the unit is 180 ticks old.
		this.retargetTick = 180;

		if (this.targetLink == null && this.parentLink != null && this.animator != null)
		{
			this.animator.assignTarget(this);
		}

		setDelays(0x2d0, 0xe10);

		return true;
	}

	@Override
	public final void tick(int ticks)
	{
		Actor target = this.targetLink;

		if (target != null && (target.isIdle() == false))
		{
			this.targetLink = null;
			this.burstCount = 0;
		}

		int time = this.ageTicks;
		// Both bounds are inclusive: with minWindow 24 and maxWindow 48, ages 24 through 48 steer
		// and all other ages only run the base tick.
		boolean outOfWindow = time < this.minWindow || time > this.maxWindow;
		boolean needsRetarget = outOfWindow == false;

		if (needsRetarget)
		{
			if (this.targetLink == null)
			{
				// The next retry is scheduled 180 ticks ahead before asking for a target. If
				// assignTarget still leaves no target, steering is skipped for this tick.
				if (time >= this.retargetTick)
				{
					this.retargetTick = time + 180;

					if (this.parentLink != null && this.animator != null)
					{
						this.animator.assignTarget(this);
					}

					if (this.targetLink == null)
					{
						super.tick(ticks);
						return;
					}
				}
				else
				{
					super.tick(ticks);
					return;
				}
			}

			Actor t = this.targetLink;
			Affine2 mat = t.sprite.getMatrix();

			// The aim point is the target's local point (0, anchorY) mapped through its sprite
			// matrix. It is copied into the shared Actor.sharedBounds before the aim offset is
			// added.
			float px = mat.transformX(0.0f, t.anchorY);
			float py = mat.transformY(0.0f, t.anchorY);

			Point2 pos = Actor.sharedBounds;

			pos.x = px;
			pos.y = py;

			py += this.aimOffsetY;

			float dx = px - this.positionX;
			float dy = py - this.positionY;

			float targetAngle = (float) Math.atan2(dy, dx);
			// (anchorX, anchorY) is treated as the unit heading vector, so its angle is the
			// current direction.
			float currentAngle = (float) Math.atan2(this.anchorY, this.anchorX);

			// The largest turn this tick is screenScale for the current state times turnRate3, in
			// radians.
			float step = GameWorld2.screenScale[this.state] * this.turnRate3;

			float delta = MathUtil.angleDelta(currentAngle, targetAngle);

			// A turn larger than the step is cut to the step. For example, with step 0.05 and
			// delta 0.3, the heading moves 0.05 rad this tick.
			float clamped = MathUtil.clamp(delta, -step, step);

			double newAngle = currentAngle + clamped;

			this.anchorX = (float) Math.cos(newAngle);
			this.anchorY = (float) Math.sin(newAngle);

			// Speed is taken as the length of the current drift vector and then re-applied along
			// the new heading, so turning never changes speed.
			this.currentSpeed = (float) Math.sqrt(this.driftX * this.driftX + this.driftY * this.driftY);

			this.driftX = this.currentSpeed * this.anchorX;
			this.driftY = this.currentSpeed * this.anchorY;

			syncVelocity();
		}

		super.tick(ticks);
	}

	@Override
	public final void onPush(PushSprite intersect, float dx, float dy)
	{
		// Pushes are ignored unless flag 0x400 is set.
		if ((this.flags & 0x400) == 0)
		{
			return;
		}

		// parentLink is read before super.onPush runs, so the target becomes the parent as it was
		// before that call.
		Actor tmp = this.parentLink;

		super.onPush(intersect, dx, dy);

		int t = this.ageTicks;
		boolean inWindow = t >= this.minWindow && t <= this.maxWindow;
		boolean invalid = inWindow == false;

		// Inside the window, drift is rebuilt from the stored speed along the current heading.
		if (invalid == false)
		{
			this.driftX = this.currentSpeed * this.anchorX;
			this.driftY = this.currentSpeed * this.anchorY;
		}

		this.targetLink = tmp;
		// Setting retargetTick to the current age means a retry is already due if this target is
		// later dropped.
		this.retargetTick = t;

		this.burstCount = 0;
	}

	@Override
	public void append(PoolNode other)
	{
		// Only configuration fields are copied; runtime targeting state is reset by canRegister.
		// The argument must be a HomingUnit, or the cast throws.
		HomingUnit o = (HomingUnit) other;

		this.minWindow = o.minWindow;
		this.maxWindow = o.maxWindow;
		this.turnRate3 = o.turnRate3;
		this.aimOffsetY = o.aimOffsetY;

		super.append(o);
	}

	@Override
	public PoolNode requireChild()
	{
		return PoolNode.obtainFrom(PROTOTYPE2, this);
	}

	@Override
	public PoolNode newInstance()
	{
		return new HomingUnit();
	}

	@Override
	public void readFrom(ByteReader buf)
	{
		super.readFrom(buf);

		this.collisionLayer = 0x14;

		this.flags |= 0x803;

		// Two flag bits are read. The left then right shift leaves them unchanged: bit 0 marks an
		// explicit maxWindow and bit 1 marks an aim offset.
		int bits = buf.readBits(2) << 1;

		int seconds = buf.readShort();


		// The stored value is scaled by 720/30 = 24, so 5 becomes 120 ticks.
		this.minWindow = seconds * 720 / 30;

		bits >>= 1;

		// When bit 0 is clear, maxWindow is left as it was.
		if ((bits & 1) != 0)
		{
			this.maxWindow = androidx.activity.f_2.c(buf, 720, 30);
		}

		// degrees to radians
		this.turnRate3 = buf.readShort() * 0.017453292f;

		// When bit 1 is clear, aimOffsetY is left as it was.
		if ((bits >> 1 & 1) != 0)
		{
			this.aimOffsetY = (short)buf.readShort();
		}
	}

	@Override
	public final boolean canInteract(Object subject, Affine2 transform, PooledAction action)
	{
		if (isIdle() == false)
		{
			return true;
		}

		// An idle unit accepts only action type 59, which clears its target through
		// onActiveChanged.
		if (action.type == 59)
		{
			this.onActiveChanged(true);

			return true;
		}

		return false;
	}

	@Override
	public final void onActiveChanged(boolean active)
	{
		this.targetLink = null;
		// A retry tick of the largest int stops tick from retrying until canRegister or onPush
		// sets a reachable tick.
		this.retargetTick = Integer.MAX_VALUE;
		this.burstCount = 0;
	}

	static
	{
		PROTOTYPE2 = new HomingUnit();
	}
}
