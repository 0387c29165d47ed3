/*
 * Pooled record read from a byte stream: a kind, an effect id, a four-entry percentage table and a
 * set of short stats. Table entries absent from the stream stay at 100. chance is 100 from the
 * constructor and is overwritten only when the leading flag bit is set.
 */
package game.entity;

import java.util.Arrays;

import app.game2.GameUtils;
import mojo.ByteReader;
import mojo.PoolNode;

public final class ResistanceProfile extends PoolNode
{
	public short kind;
	public short effectId;
	public final short[] percentages;
	public short maxHealth;
	public short size;
	public short speed;
	public short duration;
	public short reward;
	public short chance;
	public short stackCount;
	public short armor;
	public short extraArmor;
	public short options;

	public ResistanceProfile()
	{
		this.percentages = new short[4];

		this.chance = 100;
	}

	/**
	 * Scales a value by a percentage, rounded to the nearest whole number.
	 */
	public static short percentOf(int input, int baseline)
	{
		// Adding 50 before the division rounds half up for non-negative products: 150 at 33 gives
		// (4950 + 50) / 100 = 50.
		int p = (input * baseline + 50) / 100;

		return (short)p;
	}

	@Override
	public final void readFrom(ByteReader buf)
	{
		int flags = buf.readBits(1) << 1;

		this.kind = (short)buf.readByte();

		this.effectId = (short)buf.readShort();

		int count = buf.readShort();

		final short[] table = this.percentages;

		// Every entry is reset to 100 first, so only the indices listed in the stream differ. Each
		// index read must be between 0 and 3.
		Arrays.fill(table, (short)100);

		for(int i = 0; i < count; i++)
		{
			int idx = buf.readByte();

			table[idx] = (short)buf.readShort();
		}

		this.maxHealth = (short)buf.readShort();

		this.size = (short)buf.readShort();

		this.speed = (short)buf.readShort();

		int steps = buf.readUnsignedByte();


		// The unsigned byte is scaled by 24, so 10 becomes a duration of 240.
		this.duration = (short)(steps * 720 / 30);

		this.reward = (short)buf.readUnsignedByte();

		// When the flag bit is clear, chance keeps its previous value.
		if (((flags >> 1) & 1) != 0)
		{
			this.chance = (short)buf.readShort();
		}

		this.stackCount = (short)buf.readShort();

		this.armor = (short)buf.readShort();

		this.extraArmor = (short)buf.readShort();

		this.options = (short)buf.readShort();
	}
}
