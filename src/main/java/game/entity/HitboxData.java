/*
 * Extends the base record with a damage value, start and end times and a drift flag, decoded from
 * a 4-bit presence mask and copied over in append.
 */
package game.entity;

import mojo.ByteReader;

public final class HitboxData extends RecordBlock {
	public short damage;
	public short startTime;
	public short endTime;
	public byte drift;

	// Clones of a template get its hit definition.
	@Override
	public void append(mojo.PoolNode node) {
		super.append(node);
		HitboxData o = (HitboxData) node;
		this.damage = o.damage;
		this.startTime = o.startTime;
		this.endTime = o.endTime;
		this.drift = o.drift;
	}

	@Override
	public void readFrom(ByteReader r) {
		super.readFrom(r);
		int f = r.readBits(4) << 1 >> 1;
		if ((f & 1) != 0) damage = (short) r.readShort();
		// Times are scaled by 720/30 in int math, so a stored byte of 3 becomes 72; drift reads no
		// data and is mask bit 3 itself, 0 or 1.
		if (((f >> 1) & 1) != 0) startTime = (short) (r.readByte() * 720 / 30);
		if (((f >> 2) & 1) != 0) endTime = (short) (r.readByte() * 720 / 30);
		drift = (byte) ((f >> 3) & 1);
	}
}
