/*
 * Holds six short values decoded from a bit mask; every value but primary starts at -1, so a field
 * the mask leaves out reads as -1 on a fresh object.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PoolNode;

public final class FlagData extends PoolNode {
	public short primary;
	public short secondary;
	public short tertiary;
	public short quaternary;
	public short quinary;
	public short senary;

	public FlagData() {
		secondary = tertiary = quaternary = quinary = senary = -1;
	}

	@Override
	public void readFrom(ByteReader r) {
		// Bit 0 gates a one-byte read for primary and bits 1 to 5 gate two-byte reads for the
		// rest, in field order.
		int f = r.readBits(6) << 1 >> 1;
		if ((f & 1) != 0) primary = (short) r.readByte();
		if (((f >> 1) & 1) != 0) secondary = (short) r.readShort();
		if (((f >> 2) & 1) != 0) tertiary = (short) r.readShort();
		if (((f >> 3) & 1) != 0) quaternary = (short) r.readShort();
		if (((f >> 4) & 1) != 0) quinary = (short) r.readShort();
		if (((f >> 5) & 1) != 0) senary = (short) r.readShort();
	}
}
