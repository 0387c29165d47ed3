package game.entity;

import math.Path;
import mojo.PoolNode;
import com.android.billingclient.api.y_2;

public final class Explosion extends GameObject {
	public static final Explosion TEMPLATE = new Explosion();

	public Actor owner;
	public int delayIndex;     // index into GameWorld2.screenPixels for the per-tick step
	public int elapsed;
	public int layer;    // 864 when the source has flag bit 0 set, else 29
	public final HitboxData hitbox;
	public float centerX;
	public float centerY;
	public float motionX;      // push direction; zero means push away from the centre
	public float motionY;
	public float maxRadius;
	public float scale;
	public float falloff;
	public final y_2 nearby;
	public final y_2 hit;

	public Explosion() {
		hitbox = new HitboxData();
		nearby = new y_2(4);
		hit = new y_2(4);
	}

	/// Spawn a blast at (x, y) with unit radius and force scale.
	public static void explode(float x, float y, Actor source, HitboxData data) {
		explodeAt(x, y, source, data, null, 1, 1);
	}

	/// Spawn a blast that skips `source` and `attacker`. Applied at once when the
	/// hitbox has no start or end time; otherwise it grows over many ticks and the
	/// hit list `hit` keeps each target from being damaged more than once.
	public static void explodeAt(float x, float y, Actor source, HitboxData data,
	                             Actor attacker, float radial, float components) {
		Explosion self = (Explosion) TEMPLATE.acquire();
		Actor a = source;
		// The null check guards a.flags, so a null source uses layer 29.
		int layer = (source != null && (a.flags & 1) != 0 ? 864 : 29);
		if (data.startTime == 0 && data.endTime == 0) {
			// damage also serves as the blast radius, scaled by radial.
			float radius = radial * data.damage;
			// The pooled object is borrowed only for its nearby list. The list is cleared before
			// release, so the next user gets it empty.
			y_2 found = self.nearby;
			Stage.queryCollisions(found, layer, x, y, radius);

			int count = found.a;
			for (int i = 0; i < count; i++) {
				Actor candidate = (Actor) found.g(i);
				// An instant blast queries only once, so it needs no hit list; source and attacker
				// are skipped directly.
				if (candidate != source && candidate != attacker) {
					float offsetX = candidate.positionX - x;
					float offsetY = candidate.positionY - y;
					if (Path.intersectsCircle(candidate.getCachedShape(), x, y, radius)) {
						candidate.tryHit(source, offsetX, offsetY,
								data, components, 1.0f);
					}
				}
			}
			found.d();
			self.release();
			return;
		}

		// Timed: deferred blast that rides through many ticks.
		self.owner = source;
		self.delayIndex = (source != null) ? (int) source.state : 0;
		self.layer = layer;
		// The data is copied so the blast never reads data again after this call.
		HitboxData h = self.hitbox;
		h.damage = data.damage;
		h.startTime = data.startTime;
		h.endTime = data.endTime;
		h.drift = data.drift;
		h.offsetX = data.offsetX;
		h.offsetY = data.offsetY;
		h.duration = data.duration;
		h.linkId = data.linkId;
		h.delayTicks = data.delayTicks;
		self.centerX = x;
		self.centerY = y;
		self.motionX = 0.0f;
		self.motionY = 0.0f;
		self.maxRadius = radial * data.damage;
		self.falloff = components;
		self.scale = 1.0f;
		self.elapsed = 0;
		y_2 hit = self.hit;
		hit.d();
		// Source and attacker go on the hit list up front, so a timed blast never damages them.
		hit.a(source);
		if (attacker != null) hit.a(attacker);
		GameWorld2.instance.addSprite(self);
	}

	/// Start the clock one step back so the first update lands on zero;
	/// blasts with a start delay skip this.
	@Override
	public void onRemove() {
		// With a start delay, elapsed stays at the 0 set in explodeAt, so the first update counts
		// a full step.
		if (hitbox.startTime > 0) return;
		elapsed = -GameWorld2.screenPixels[delayIndex];
		onAdded();
	}

	/// Advance the blast: after the start delay, drift with the camera and apply
	/// a radius growing from a quarter of the maximum up to the maximum.
	@Override
	public void onAdded() {
		int dt = GameWorld2.screenPixels[delayIndex];
		elapsed += dt;
		Actor src = owner;
		// Once the owner is done, later hits report no owner.
		if (src != null && src.isDone()) owner = null;

		HitboxData h = hitbox;
		int slot = elapsed - h.startTime;
		if (slot < 0) return; // still spooling up
		centerX += h.drift * GameWorld2.cameraStepX;

		// The blast grows from startTime to endTime: a start of 24 and an end of 72 give 72 -
		// 24 = 48.
		int duration = h.endTime - h.startTime;
		if (duration <= 0) { // instant
			applyBlast(maxRadius);
			GameWorld2.instance.removeSprite(this);
			return;
		}
		float minRadius = maxRadius / 4.0f;
		// Grows linearly from maxRadius / 4 at slot 0 to maxRadius when slot equals duration. With
		// maxRadius 100, slot 24 of 48 gives 62.5. If a step jumps past duration, the last radius
		// exceeds maxRadius.
		float radius = (maxRadius - minRadius) * ((float) slot / duration) + minRadius;
		applyBlast(radius);
		if (slot >= duration) GameWorld2.instance.removeSprite(this);
	}

	/// Resolve overlaps at `radius`. Deduped via the `hit` list so re-queries of an
	/// expanding blast don't re-apply damage.
	public void applyBlast(float radius) {
		float x = this.centerX;
		float y = this.centerY;
		int layer = this.layer;

		y_2 found = this.nearby;
		Stage.queryCollisions(found, layer, x, y, radius);

		float ix = motionX;
		float iy = motionY;
		// explodeAt sets the motion to zero, so timed blasts push away from the centre unless the
		// motion is set elsewhere.
		boolean directional = (iy * iy + ix * ix > 0);
		int count = found.a;

		for (int i = 0; i < count; i++) {
			Actor candidate = (Actor) found.g(i);
			y_2 seen = hit;
			// Checked before the shape test, so an actor that was already hit costs no
			// intersection.
			if (seen.e(candidate)) continue;
			if (!Path.intersectsCircle(candidate.getCachedShape(), x, y, radius)) continue;

			seen.a(candidate);
			// Without a set direction, push away from the blast centre.
			if (!directional) {
				ix = candidate.positionX - x;
				iy = candidate.positionY - y;
			}
			candidate.tryHit(owner, ix, iy, hitbox, falloff, scale);
		}
		// Leaves nearby empty for the next query.
		found.d();
	}

	@Override
	public void append(PoolNode src) {
		copyStateFrom((Explosion) src);
	}

	@Override
	public PoolNode requireChild() {
		return obtainFrom(TEMPLATE, this);
	}

	@Override
	public PoolNode newInstance() {
		return new Explosion();
	}

	@Override
	public void onTick() {
	}
}
