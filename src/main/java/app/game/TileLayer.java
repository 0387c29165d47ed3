/*
 * Reads a layer's base fields and then its tile list from a ByteReader, in that order.
 */
package app.game;

import mojo.ByteReader;

public final class TileLayer extends NumUtil {

    public short[] tiles;

    @Override
    public final void readFrom(ByteReader reader) {
        super.readFrom(reader);
        tiles = readTiles(reader);
    }

    public static short[] readTiles(ByteReader reader) {
        // A short count precedes three bytes per tile, read high, low, middle; e.g. 1, 0x20, 3
        // gives 1 << 12 | 3 << 8 | 0x20 = 0x1320.
        int count = reader.readShort();
        short[] tiles = new short[count];
        for (int i = 0; i < count; i++) {
            // three fields packed into one tile value: bits 12+, bits 8..11 and the low byte
            int hi = reader.readByte();
            int lo = reader.readUnsignedByte();
            tiles[i] = (short) (hi << 12 | reader.readByte() << 8 | lo);
        }
        return tiles;
    }
}
