/*
 * Holds 12 slots split into six groups and a 36-entry pool, with 6 pool entries per group. Both
 * store a packed short: the low 8 bits are an id and bits 8 to 11 are a value. load reads the
 * page's tile data into the pool, fills empty pool entries with random candidate ids, then copies
 * pool entries that have a value into empty slots. flush clears the slots marked dirty and refills
 * the pools of the groups it touched. Group slot counts and first slot indices are packed one
 * nibble per group in 0x621111 and 0x643210.
 */
package game.entity;

import app.game.NumUtil;
import app.game.RecordState;
import app.game.ResourceTables;
import app.game.TileLayer;
import mojo.Base;
import util.MathUtil;

public final class UnitSlots extends Base
{
	private static final int SLOTS_ACTIVE = 12;

	public static byte[] scratchBuffer;

	/**
	 * Group index of each slot.
	 */
	public static final byte[] slotLevels;

	public final short[] slots;

	public final short[] entries; // 6 groups * 6 entries each = 36

	public int dirtyCount;
	/**
	 * Bit i marks slot i for clearing on the next flush with prune set.
	 */
	public int dirtyMask;

	public short keyCode;

	public int pageIndex;

	/**
	 * A matching id keeps the higher of the two values. Otherwise the first empty entry (id 0) is
	 * used, or, in a full group, the last entry with value 0. If none of these exists, the insert
	 * is dropped. value must fit 4 bits and id 8 bits.
	 */
	public final void insertEntry(int id, int value, int group)
	{
		int base = group * 6;
		int firstFree = -1;

		int i = 0;
		for (; i < 6; i++)
		{
			int packed = entries[base + i];

			if ((packed & 255) == id)
			{
				value = Math.max(value, packed >> 8 & 15);
				break;
			}

			if ((packed & 255) == 0) {
				break;
			}

			if ((packed >> 8 & 15) == 0) {
				firstFree = i;
			}
		}

		// group is full: reuse the last entry that has no value
		if (i == 6) {
			i = firstFree;
		}

		if (i == -1) {
			return;
		}

		entries[base + i] = (short)(value << 8 | id);
	}

	public UnitSlots()
	{
		this.slots = new short[SLOTS_ACTIVE];
		this.entries = new short[36];
	}

	public final void flush(NodeGraph graph, boolean prune)
	{
		// The mask is read before being reset, so a flush with prune false simply discards pending
		// marks.
		int mask = this.dirtyMask;

		this.dirtyCount = 0;
		this.dirtyMask = 0;

		if (prune == false)
		{
			return;
		}

		int groups = 0;

		for (int i = 0; i < this.slots.length; i++)
		{
			if ((mask & (1 << i)) == 0)
			{
				continue;
			}

			final short packed = this.slots[i];
			final int key = packed & 255;
			if (key == 0)
			{
				continue;
			}

			int group = slotLevels[i];
			// The slot's key is expected to be present in its group's pool entries.
			int found = findGroupEntry(group, key);

			// Touched groups are gathered first so each one is refilled once, after all clearing
			// is done.
			groups |= (1 << group);

			this.slots[i] = 0;
			this.entries[found] = 0;
		}

		for(int group = 0; group < 8; group++)
		{
			if ((groups & (1 << group)) != 0) {
				fillGroup(graph, group);
			}
		}
	}

	/**
	 * search for existing entry; returns -1 if not found, otherwise index
	 */
	public final int findEntry(int key)
	{
		// Finds the first match across all six groups. A key of 0 matches the first empty entry.
		for (int i = 0; i < 36; i++)
		{
			if ((entries[i] & 255) == key)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * search for existing entry in given group; returns -1 if not found, otherwise index into entries[]
	 */
	public final int findGroupEntry(int group, int key)
	{
		int base = group * 6;
		int i = 0;

		for (; i < 6; i++)
		{
			if ((entries[base + i] & 255) == key) {
				return base + i;
			}
		}

		return -1;
	}

	public final void restoreSlots(int group)
	{
		int groupBits = group * 4;

		// slot count of each group, one nibble per group
		int expected = 0x621111 >> groupBits & 15;

		// For group 4 there are 2 slots starting at index 4, fed from entries 24 and 25. Only
		// empty slots take an entry, and only if the entry has a nonzero value.
		for (int i = 0; i < expected; i++)
		{
			// first slot of each group, one nibble per group
			int base = 0x643210 >> groupBits & 15;

			if (this.slots[base + i] == 0)
			{
				int entry = entries[group * 6 + i];
				if ((entry >> 8) != 0)
				{
					this.slots[base + i] = (short)entry;
				}
			}
		}
	}

	public final void load(NodeGraph graph)
	{
		final ResourceTables game = ResourceTables.instance;

		NumUtil file = game.zonesById[this.pageIndex];
		TileLayer world = ((TileLayer)file);

		short[] data = world.tiles;
		for(int i = 0; i < data.length; i++)
		{
			// Tile 0x2312 decodes to id 0x12, value 3, group 2. Group 7 tiles set keyCode instead
			// of adding an entry.
			int packed = data[i];
			int id = packed & 255;
			int value = (packed >> 8) & 15;
			int group = (packed >> 12) & 15;

			if (group == 7)
			{
				this.keyCode = (short)id;

				continue;
			}

			insertEntry(id, value, group);
		}

		if (this.keyCode == 0)
		{
			// If no group 7 tile was found, keyCode falls back to 0x6a.
			this.keyCode = 0x6a;
		}

		for(int group = 0; group < 6; group++)
		{
			// Entries added by fillGroup carry value 0, so the restore pass that follows copies
			// only entries loaded from tiles into slots.
			fillGroup(graph, group);
		}

		for(int group = 0; group < 6; group++)
		{
			restoreSlots(group);
		}
	}

	public final void fillGroup(NodeGraph graph, int group)
	{
		final ResourceTables file = ResourceTables.instance;

		int count;

		final NumUtil[] items = file.zonesByType[group];

		if (UnitSlots.scratchBuffer == null)
		{
			// One static scratch buffer, sized to maxZones, is shared by all instances.
			UnitSlots.scratchBuffer = new byte[file.maxZones];
		}

		final byte[] exclude = UnitSlots.scratchBuffer;
		int other = -1;
		int special = -1;

		// Groups 0 and 1 exclude ids already held by each other. Group 5 excludes id 0x44 when
		// keyCode is 0x7c.
		switch(group)
		{
			case 0:
				other = 1;
				break;

				case 1:
				other = 0;
				break;

				case 5:
				if (this.keyCode == 0x7c) {
					special = 0x44;
				}
				break;
		}

		count = 0;

		// A candidate id must differ from the excluded special id, have a nonzero graph cell, and
		// be absent from this group and from its paired group.
		for (int i = 0; i < items.length; i++)
		{
			NumUtil f = items[i];

			final int id = f.typeId;

			internal: {
				if (id == special) {
					break internal;
				}

				if (graph.getCell(id) == 0) {
					break internal;
				}

				if (findGroupEntry(group, id) != -1) {
					break internal;
				}

				if (other != -1) {
					if (findGroupEntry(other, id) != -1) {
						break internal;
					}
				}

				exclude[count++] = (byte)id;
			}
		}

		if (count == 0)
		{
			return;
		}

		int index = group * 6;

		final short[] entries = this.entries;

		// Each empty entry takes a randomly chosen candidate. The last candidate is moved into the
		// picked position so the same id cannot be picked twice, and filling stops when candidates
		// run out.
		for (int t = 0; t < 6; t++)
		{
			int idx = index + t;

			if ((entries[idx] & 255) != 0)
			{
				continue;
			}

			count--;

			int scaled = MathUtil.randomIndex(count);

			// The stored candidate has value 0, meaning the id is offered but not yet filled.
			entries[idx] = exclude[scaled];
			exclude[scaled] = exclude[count];

			if (count == 0)
			{
				return;
			}
		}
	}

	public final RecordState getSlotItem(int group, int idx)
	{
		int base = 0x643210 >> group*4 & 15;

		int packed = this.slots[base+idx];
		if (packed == 0)
		{
			return null;
		}

		int fileIndex = packed & 255;

		int value = (packed >> 8) & 0xf;

		// Slots store a record index plus one, as set by setSlot, so a value of 1 selects record
		// 0.
		int valueZeroOffset = value-1;

		final NumUtil file = ResourceTables.instance.zonesById[fileIndex];

		return file.records[valueZeroOffset];
	}

	public final int countSlots(int group)
	{
		int width = 0x621111 >>> group*4 & 15;
		int base = 0x643210 >>> group*4 & 15;

		int total = 0;

		for (int i = 0; i < width; i++)
		{
			// The group's slot values are summed: group 4 adds the values of slots 4 and 5.
			total += (this.slots[base+i] >> 8) & 15;
		}

		return total;
	}

	public final int getProgressPercent()
	{
		int numerator = 0;
		int denominator = 0;

		final ResourceTables game = ResourceTables.instance;

		for (int i = 0; i < this.slots.length; i++)
		{
			short packed = this.slots[i];

			int fileIndex = packed & 255;
			int value = (packed >> 8) & 15;

			if (fileIndex == 0)
			{
				// An empty slot adds 3 to the denominator. For example, slots with values 2 and 3
				// whose records have length 3, plus ten empty slots, give 5 * 100 / 36 = 13.
				denominator += 3;
			}
			else
			{
				denominator += game.zonesById[fileIndex].records.length;
				numerator += value;
			}
		}

		return numerator*100 / denominator;
	}

	public final void applyStats(NodeGraph graph)
	{
		// Nothing changes while the page's tier is above the graph's kind. Otherwise each graph
		// cell is raised to the page's tile value and never lowered.
		if (canAdvance(graph))
		{
			return;
		}

		final ResourceTables game = ResourceTables.instance;

		NumUtil file = game.zonesById[this.pageIndex];
		TileLayer world = ((TileLayer)file);

		short[] data = world.tiles;
		for(int i = 0; i < data.length; i++)
		{
			int packed = data[i];
			int id = packed & 255;
			int value = (packed >> 8) & 15;
			int group = (packed >> 12) & 15;

			if (group != 7 && value > graph.getCell(id))
			{
				graph.setCell(id, value);
			}
		}
	}

	public final boolean canAdvance(NodeGraph graph)
	{
		ResourceTables game = ResourceTables.instance;

		NumUtil file = game.zonesById[this.pageIndex];
		return file.tier > graph.getKind();
	}

	public final void setSlot(int group, int idx, RecordState item)
	{
		int base = 0x643210 >>> group*4 & 15;

		int fileIndex;
		int record;

		if (item == null)
		{
			this.slots[base+idx] = 0;
		}
		else
		{
			fileIndex = item.x;
			// Storing kind + 1 keeps 0 free to mean empty: x 18 with kind 2 packs to 0x0312.
			record = item.kind+1;

			this.slots[base+idx] = (short)(fileIndex | (record << 8));
		}
	}

	static
	{
		slotLevels = new byte[]
			{
				0, 1, 2, 3, 4, 4,
				5, 5, 5, 5, 5, 5
			};
	}
}
