package game.entity;

import app.mesh.MeshBuilder;
import app.render.AnimationPlayer;
import mojo.PoolNode;

public final class Bullet extends AttachedSprite {
	public static final Bullet TEMPLATE = new Bullet();

	public boolean expired;
	public final AnimationPlayer shape;

	public Bullet() {
		shape = new AnimationPlayer();
	}

	/// Acquire a pooled bullet at (px, py), starting its animation at `frame`.
	public static Bullet create(float px, float py, float dirX, float dirY, int frame, int limit) {
		// A pooled bullet may be a reused one, so each field it relies on is reset here. Weight 0
		// means no camera drift.
		Bullet b = (Bullet) TEMPLATE.acquire();
		b.owner = null;
		b.bounds = null;
		b.ownerType = 0;
		b.weight = 0;
		b.expired = false;
		b.offsetX = px;
		b.offsetY = py;

		AnimationPlayer c = b.shape;
		c.endTick = limit;
		c.layer = (byte) ((2));
		c.setMatrix(1, 0, dirX, dirY);
		c.x = px;
		c.y = py;
		c.selectFrame(frame);
		return b;
	}

	/// Drift with the camera, then set the frame timing of the current clip.
	@Override
	public void onRemove() {
		offsetX += weight * GameWorld2.cameraStepX;
		AnimationPlayer c = shape;
		applyTo(c);
		short clip = c.currentIndex;
		short dur = MeshBuilder.parts[clip].widthHint;
		// A clip with duration 0 still gets timing 1 while the bullet is live; once expired it
		// keeps 0.
		c.setFrameTiming(clip, !expired && dur == 0 ? 1 : dur);
		c.syncPosition();
	}

	/// Drift with the camera; advance the animation by elapsed ticks.
	/// Recycles once the animation stops advancing and the owner is done.
	@Override
	public void onAdded() {
		offsetX += weight * GameWorld2.cameraStepX;
		AnimationPlayer c = shape;
		applyTo(c);
		// The bullet is recycled only when the animation has stopped and the owner is done; either
		// one alone keeps it alive.
		if (!c.advance(GameWorld2.screenPixels[ownerType]) && (owner == null || owner.isDone())) {
			GameWorld2.instance.removeSprite(this);
			return;
		}
		c.syncPosition();
	}

	@Override
	public void onDetach() {
		// Expired bullets are removed on detach; all others stay.
		if (expired) GameWorld2.instance.removeSprite(this);
	}

	@Override
	public void append(PoolNode src) {
		copyStateFrom((Bullet) src);
	}

	@Override
	public PoolNode requireChild() {
		return obtainFrom(TEMPLATE, this);
	}

	@Override
	public PoolNode newInstance() {
		return new Bullet();
	}

	/// Queue this bullet to draw.
	@Override
	public void onTick() {
		GameWorld2.addDrawable(shape);
	}
}
