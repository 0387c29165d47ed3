/*
 * Spawns turrets just outside the screen on a timed cadence and steers each toward an aim point
 * that eases toward a randomly chosen active player. onAttach must come first: it stores the
 * effect that onRemove reads for the lifetime and fills the effect copy handed to every turret.
 * onRemove then resets the volley state and fires at once, and each later onAdded call fires when
 * the tick reaches nextShotTime and removes the pattern once the tick passes endTime. readFrom
 * loads the configuration, and append copies it into pooled clones.
 */
package game.entity;

import app.game2.GameUtils;
import app.level.SpriteEffect;
import app.mesh.MeshBuilder;
import math.Affine2;
import math.Box;
import mojo.ByteReader;
import mojo.PoolNode;
import util.MathUtil;

public final class ShotPattern extends Actor {
	public int nextShotTime;         // Earliest tick for next volley
	public int endTime;
	public int shotCount;           // Volleys fired since last reset
	public float aimX;
	public float aimY;
	public SpriteEffect transform;
	public final SpriteEffect transformCopy;

	public short spriteId;
	public short fireChance;
	public short targetId;
	public short interval;
	public short burstCount;
	public short volleyCount;
	public short centerAngle;
	public short angleSpread;
	public short minAngle;
	public short maxAngle;
	public short aimJitter;
	public short minSpeed;
	public short speedSpread;
	public short angleOffset;
	public short bulletLife;
	public short bulletTimeout;
	public short bulletLimit;

	public ShotPattern() {
		targetId = -1;
		transformCopy = new SpriteEffect();
	}

	@Override
	public void onRemove() {
		// -1 is below any non-negative tick, so the onAdded call just after fires a volley
		// immediately.
		nextShotTime = -1;
		// An attackId of 5 on the attached effect ends the pattern 5 * 720 / 30 = 120 ticks from
		// now.
		endTime = transform.attackId * 720 / 30 + GameWorld.currentTick;
		shotCount = 0;
		onAdded();
	}

	/// Fires bursts of turrets from just outside the screen edge, steered toward a smoothed aim point.
	@Override
	public void onAdded() {
		final GameWorld2 level = GameWorld2.instance;
		int tick = GameWorld.currentTick;
		if (tick > endTime) {
			level.removeSprite(this);
			return;
		}
		if (tick < nextShotTime) return;

		nextShotTime = tick + interval;
		// With volleyCount 3, volleys one to three use the plain interval; the fourth still fires
		// but resets shotCount and adds a random pause drawn from centerAngle ± angleSpread.
		if (++shotCount > volleyCount) {
			shotCount = 0;
			nextShotTime += MathUtil.randomRange(centerAngle - angleSpread,
					centerAngle + angleSpread);
		}

		for (int i = 0; i < burstCount; i++) {
			// Each turret is rolled separately, so a burst may spawn fewer than burstCount turrets
			// or none.
			if (!MathUtil.rollChance(fireChance)) continue;

			// The pool entry at spriteId must be a WeightedSpawn whose pick clones into a
			// CooldownTurret.
			CooldownTurret turret = (CooldownTurret) ((WeightedSpawn) PoolNode.pool[spriteId]).pick().requireChild();
			float worldX = GameWorld2.worldX;
			float viewBottom = GameWorld2.viewBottom;
			short animId = turret.pathNodes[0];
			MeshBuilder.parts[animId].resetBounds();
			/* Largest extent of the sprite's bounds, used as a margin around the screen */
			Box outline = MeshBuilder.boxA;
			float margin = Math.max(Math.max(Math.abs(outline.minX), Math.abs(outline.maxX)),
					Math.max(Math.abs(outline.minY), Math.abs(outline.maxY)));
			// Random angle between the ordered bounds, converted from degrees to radians.
			float aimAngle = MathUtil.randomRange(minAngle, maxAngle) * 0.017453292f;
			float cosA = (float) Math.cos(aimAngle);
			float sinA = (float) Math.sin(aimAngle);
			int halfW = GameWorld2.viewWidth / 2;
			int halfH = GameWorld2.viewHeight / 2;

			/* Ray from the screen centre: exit distance through the padded screen rectangle. */
			float left = 0.0f - margin;
			float right = GameWorld2.viewWidth;
			float pad = margin * 2.0f;
			float bottom = GameWorld2.viewHeight + pad;
			float centerX = halfW;
			float centerY = halfH;
			float invCos = 1.0f / cosA;
			// Slab test along the ray from the centre: the box spans -margin to viewWidth +
			// 2·margin across and -margin to viewHeight + 2·margin down.
			float tx1 = (left - centerX) * invCos;
			float tx2 = (right + pad - centerX) * invCos;
			float invSin = 1.0f / sinA;
			float ty1 = (left - centerY) * invSin;
			float ty2 = (bottom - centerY) * invSin;
			float txMin = Math.min(tx1, tx2);
			float txMax = Math.max(tx1, tx2);
			Math.max(txMin, Math.min(ty1, ty2));
			// From inside the box the exit is the nearer of the two axes' far crossings: at angle
			// 0 the y terms become infinite, and with viewWidth 800 and margin 10, exit = 820 -
			// 400 = 420, so spawnX = 820.
			float exit = Math.min(txMax, Math.max(ty1, ty2));
			float spawnX = cosA * exit + centerX;
			float spawnY = sinA * exit + centerY;

			GameWorld2 touchAxis = GameWorld2.instance;
			// With no active players the aim point stays where it was.
			Actor tracked = (touchAxis.activePlayerCount == 0) ? null
					: touchAxis.activePlayers[MathUtil.randomInt(touchAxis.activePlayerCount - 1)];
			if (tracked != null) {
				float targetX = (tracked.positionX - worldX) + MathUtil.randomRange(-aimJitter, aimJitter);
				float targetY = (tracked.positionY - viewBottom) + MathUtil.randomRange(-aimJitter, aimJitter);
				// Targets are put in screen space by subtracting worldX and viewBottom; the aim
				// then closes 3% of the gap per spawned turret, so from 400 toward 500 it moves to
				// 403.
				aimX += (targetX - aimX) * 0.03f;
				aimY += (targetY - aimY) * 0.03f;
			}

			// The spawn-to-aim vector is normalised for beginSteer, while the spawn point goes
			// back to world space by adding worldX and viewBottom.
			float axisX = aimX - spawnX;
			float axisY = aimY - spawnY;
			float axisLen = (float) Math.sqrt(axisY * axisY + axisX * axisX);
			int boltSpeed = MathUtil.randomRange(minSpeed - speedSpread, minSpeed + speedSpread);
			turret.onAttach(this, transformCopy, GameUtils.translateScratch(worldX + spawnX, viewBottom + spawnY));
			turret.beginSteer(axisX / axisLen, axisY / axisLen, boltSpeed,
					angleOffset * 0.017453292f, bulletLife, bulletTimeout, bulletLimit);
			level.addSprite(turret);
		}
	}

	@Override
	public void onDispose() {
	}

	@Override
	public void onAttach(Object parent, SpriteEffect e, Affine2 m) {
		transform = e;
		// Aim restarts at the screen centre on each attach.
		aimX = GameWorld2.viewWidth / 2;
		aimY = GameWorld2.viewHeight / 2;

		// Every spawned turret receives this copy, which matches the attached effect except that
		// attackId becomes this pattern's targetId, -1 unless readFrom read one.
		transformCopy.flags = e.flags;
		transformCopy.targetId = e.targetId;
		transformCopy.offsetX = e.offsetX;
		transformCopy.offsetY = e.offsetY;
		transformCopy.scaleXStart = e.scaleXStart;
		transformCopy.scaleYStart = e.scaleYStart;
		transformCopy.blendMode = e.blendMode;
		transformCopy.spriteId = e.spriteId;
		transformCopy.frameCount = e.frameCount;
		transformCopy.durationA = e.durationA;
		transformCopy.depth = e.depth;
		transformCopy.enabled = e.enabled;
		transformCopy.durationB = e.durationB;
		transformCopy.xOffsetStep = e.xOffsetStep;

		transformCopy.alphaStart = e.alphaStart;
		transformCopy.alphaEnd = e.alphaEnd;
		transformCopy.colorR = e.colorR;
		transformCopy.colorG = e.colorG;
		transformCopy.colorB = e.colorB;
		transformCopy.colorA = e.colorA;
		transformCopy.rotationMin = e.rotationMin;
		transformCopy.parentId = e.parentId;
		transformCopy.priority = e.priority;

		transformCopy.paletteA = e.paletteA;
		transformCopy.paletteB = e.paletteB;
		transformCopy.paletteC = e.paletteC;
		transformCopy.linkId = e.linkId;
		transformCopy.layer = e.layer;
		transformCopy.eventId = e.eventId;
		transformCopy.opacity = e.opacity;
		transformCopy.sortKey = e.sortKey;

		transformCopy.pivotX = e.pivotX;
		transformCopy.speedX = e.speedX;
		transformCopy.speedY = e.speedY;
		transformCopy.spawnDelay = e.spawnDelay;
		transformCopy.scaleStart = e.scaleStart;
		transformCopy.scaleEnd = e.scaleEnd;
		transformCopy.frameIndices = e.frameIndices;
		transformCopy.loopCount = e.loopCount;

		transformCopy.loopStart = e.loopStart;
		transformCopy.loopEnd = e.loopEnd;
		transformCopy.loopLimit = e.loopLimit;
		transformCopy.attackId = targetId;
	}

	@Override
	public void append(PoolNode src) {
		// Copies configuration only; volley timing, aim and the effects are set by onAttach and
		// onRemove.
		ShotPattern s = (ShotPattern) src;
		spriteId = s.spriteId;
		fireChance = s.fireChance;
		interval = s.interval;
		burstCount = s.burstCount;
		volleyCount = s.volleyCount;
		centerAngle = s.centerAngle;
		angleSpread = s.angleSpread;
		minAngle = s.minAngle;
		maxAngle = s.maxAngle;
		aimJitter = s.aimJitter;
		minSpeed = s.minSpeed;
		speedSpread = s.speedSpread;
		angleOffset = s.angleOffset;
		bulletLife = s.bulletLife;
		bulletTimeout = s.bulletTimeout;
		bulletLimit = s.bulletLimit;
		targetId = s.targetId;
		copyActorFrom(s);
	}

	@Override
	public PoolNode requireChild() {
		// A pooled instance takes this object's configuration through append.
		PoolNode n = acquire();
		n.append(this);
		return n;
	}

	@Override
	public PoolNode newInstance() {
		return new ShotPattern();
	}

	@Override
	public void readFrom(ByteReader r) {
		// The shift moves read bit 0 to bit 1 and read bit 1 to bit 2, so read bit 0 gates the
		// bullet fields and read bit 1 gates targetId.
		int f = r.readBits(2) << 1;
		spriteId = (short) r.readShort();
		fireChance = (short) r.readByte();
		// Time fields are multiplied by 720 / 30 in int math before the cast: an interval of 10
		// becomes 240.
		interval = (short) (r.readShort() * 720 / 30);
		burstCount = (short) r.readShort();
		volleyCount = (short) r.readShort();
		centerAngle = (short) (r.readByte() * 720 / 30);
		angleSpread = (short) (r.readByte() * 720 / 30);
		int firstAngle = r.readShort();
		int secondAngle = r.readShort();
		// Ordered so randomRange gets its lower bound first, whatever order the data holds.
		minAngle = (short) Math.min(firstAngle, secondAngle);
		maxAngle = (short) Math.max(firstAngle, secondAngle);
		aimJitter = (short) r.readShort();
		minSpeed = (short) r.readShort();
		speedSpread = (short) r.readShort();
		angleOffset = (short) r.readShort();
		if (((f >> 1) & 1) != 0) {
			bulletLife = (short) r.readShort();
			bulletTimeout = (short) (r.readByte() * 720 / 30);
			int limit = r.readShort();
			// A stored limit of zero or less means Short.MAX_VALUE; a limit of 5 becomes 120. When
			// the flag bit is clear, all three bullet fields keep their previous values.
			bulletLimit = Short.MAX_VALUE;
			if (limit > 0) bulletLimit = (short) (limit * 720 / 30);
		}
		if (((f >> 2) & 1) != 0) {
			targetId = (short) r.readShort();
		}
	}
}
