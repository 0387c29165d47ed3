package app.game;

import mojo.Base;
import mojo.ByteReader;
import mojo.PoolNode;

/**
 * One zone (unit or upgrade type) of ResourceTables, read from the pool stream: its id (below
 * 128), texts, ownership tier, icons and one RecordState per level.
 */
public class NumUtil extends PoolNode {
    public int id;
    /** Bit n marks membership of ResourceTables.zonesByType[n]; set by the reader before readFrom. */
    public int typeMask;
    public int flags;
    public String title;
    public String name;
    public String detailText;
    /** Ownership tier the zone needs (0 free, 1 standard, 2 deluxe). */
    public short tier;
    public short typeId;
    public short iconA;
    public short iconB;
    public short altIconA;
    public short altIconB;
    public short lastIconA;
    public short lastIconB;
    public RecordState[] records;

    /** Raises value by percent per cent, rounding down. */
    public static int adjust(int value, int percent) {
        return value + value * percent / 100;
    }

    @Override
    public void readFrom(ByteReader reader) {
        this.id = reader.readUnsignedByte();
        this.flags = reader.readUnsignedByte();
        this.tier = (short) reader.readByte();
        this.typeId = (short) reader.readShort();
        this.title = Base.NLS(reader.readUtf8String());
        this.name = Base.NLS(reader.readUtf8String());
        this.detailText = Base.NLS(reader.readUtf8String());
        this.iconA = (short) reader.readShort();
        this.iconB = (short) reader.readShort();
        this.altIconA = (short) reader.readShort();
        this.altIconB = (short) reader.readShort();
        this.lastIconA = (short) reader.readShort();
        this.lastIconB = (short) reader.readShort();
        int count = reader.readShort();
        this.records = new RecordState[count];
        for (int i = 0; i < count; i++) {
            RecordState record = new RecordState();
            // kind is the 0-based level, flags the level count: kind + 1 == flags marks the last.
            record.kind = (byte) i;
            record.flags = (byte) count;
            record.owner = this;
            record.x = this.id;
            record.size = (short) reader.readShort();
            record.y = reader.readShort();
            record.label = Base.NLS(reader.readUtf8String());
            this.records[i] = record;
        }
    }
}
