/*
 * Runs one sprite effect through Instruction.runOne, placing it with a matrix built in the shared
 * GameUtils.scaleMatrix from the anchor and velocity fields; readFrom picks the effect by index
 * from the reader's object table.
 */
package game.entity;

import app.game2.GameUtils;
import app.level.Instruction;
import app.level.SpriteEffect;
import math.Affine2;
import mojo.ByteReader;
import mojo.PoolNode;

/**
 * Overlay entity that runs its sprite effect at the anchor, scaled by the entity's scale.
 */
public final class FixedSprite extends ResettableEntity {
	public static final FixedSprite template = new FixedSprite();

	public SpriteEffect transform;

	@Override
	public void registerIfAllowed() {
		Affine2 m = GameUtils.scaleMatrix;
		m.setRotateScaleTranslate(1.0f, 1.0f, anchorX, anchorY, velX, velY);
		SpriteEffect e = transform;
		// Clones share this one effect object, so its scale fields are rewritten, both scaled by
		// lastX, right before each run.
		e.scaleStart = anchorX * lastX;
		e.scaleEnd = anchorY * lastX;
		Instruction.runOne(e, parentLink, m);
	}

	@Override
	public void append(PoolNode src) {
		FixedSprite s = (FixedSprite) src;
		transform = s.transform;
		copyActorFrom(s);
	}

	@Override
	public PoolNode requireChild() {
		return obtainFrom(template, this);
	}

	@Override
	public PoolNode newInstance() {
		return new FixedSprite();
	}

	@Override
	public void readFrom(ByteReader r) {
		transform = (SpriteEffect) r.objects[r.readShort()];
	}
}
