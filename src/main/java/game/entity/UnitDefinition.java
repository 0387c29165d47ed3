/*
 * Unit definition read field by field from a byte stream in a fixed order. Every field's position
 * depends on the sizes of all earlier reads, so reordering a line or changing a byte read to a
 * short read misaligns everything after it. Nested effect and hitbox data are read inline by their
 * own classes. One short and one trailing effect record are read only to advance the stream.
 */
package game.entity;

import app.game2.GameUtils;
import mojo.ByteReader;
import mojo.PoolNode;

public final class UnitDefinition extends PoolNode
{
	public short pushStrength;
	public short dropType;
	public short[] projectiles;
	public short fireDelay;
	public short energy;
	public short mountType;
	public short progression;
	public short rank;
	public short minRange;
	public short maxRange;
	public short spread;
	public EffectSpec launchEffect;
	public short delayTicks;
	public EffectSpec impactEffect;
	public short solidity;
	public short motion;
	public short targeting;
	public short material;
	public short fireMode;
	public short behavior;
	public short tacticalScale;
	public short towerScale;
	public short dynamites;
	public short flightMode;
	public short bounce;
	public short pierce;
	public short knockback;
	public short grade;
	public short layerMask;
	public short secondaryLayer;
	public short secondaryCooldown;
	public short[] bonusTable;
	public HitboxData hitbox;
	public EffectSpec deathEffect;

	@Override
	public final void readFrom(ByteReader buf)
	{
		this.pushStrength = (short) buf.readShort();

		this.dropType = (short) buf.readShort();

		// The length of this variable-length array comes from the stream, so the offset of every
		// later field depends on it.
		this.projectiles = buf.readShortArray();

		this.fireDelay = (short) buf.readShort();

		this.energy = (short) buf.readShort();

		// mountType and rank are single signed bytes, unlike their short neighbours.
		this.mountType = (short) buf.readByte();

		this.progression = (short) buf.readShort();

		this.rank = (short) buf.readByte();

		this.minRange = (short) buf.readShort();

		this.maxRange = (short) buf.readShort();

		this.spread = (short) buf.readShort();

		this.launchEffect = EffectSpec.fromStream(buf);

		int val = buf.readShort();

		// The read value is scaled by 24: 3 becomes 72.
		this.delayTicks = (short)(val * 720 / 30);

		this.impactEffect = EffectSpec.fromStream(buf);

		this.solidity = (short) buf.readShort();

		this.motion = (short) buf.readShort();

		this.targeting = (short) buf.readShort();

		// These three fields are unsigned bytes, so each holds 0 to 255.
		this.material = (short) buf.readUnsignedByte();

		this.fireMode = (short) buf.readUnsignedByte();

		this.behavior = (short) buf.readUnsignedByte();

		this.tacticalScale = (short) buf.readShort();

		this.towerScale = (short) buf.readShort();

		// skipped value
		buf.readShort();

		this.dynamites = (short) buf.readShort();

		this.flightMode = (short) buf.readShort();

		this.bounce = (short) buf.readShort();

		this.pierce = (short) buf.readShort();

		this.knockback = (short) buf.readShort();

		this.grade = (short) buf.readShort();
		this.layerMask = (short) buf.readShort();
		this.secondaryLayer = (short) buf.readShort();
		this.secondaryCooldown = (short) buf.readShort();

		// Row count. Row i occupies indices 3i to 3i+2 as a signed byte followed by two shorts, so
		// 2 rows read 10 bytes into a six-entry array.
		int size = buf.readShort();

		// three values per row
		this.bonusTable = new short[size*3];

		for(int i = 0; i < size; i++)
		{
			this.bonusTable[i*3+0] = (short) buf.readByte();
			this.bonusTable[i*3+1] = (short) buf.readShort();
			this.bonusTable[i*3+2] = (short) buf.readShort();
		}

		this.hitbox = new HitboxData();
		// HitboxData consumes its own layout from the same stream position.
		this.hitbox.readFrom(buf);

		this.deathEffect = EffectSpec.fromStream(buf);

		// read and discarded
		EffectSpec skipped = new EffectSpec();
		// Defaults are set before readFields and the record is then dropped, so only its stream
		// bytes matter.
		skipped.effectDuration = 0x9000;
		skipped.spriteDuration = 0x5000;
		skipped.readFields(buf);
	}
}
