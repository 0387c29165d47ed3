/*
 * Reads one font group in stream order: a list of language tags, then entries held in two parallel
 * arrays, where glyphIndices[i] and codes[i] describe the same entry.
 */
package app.widget;

import mojo.ByteReader;
import mojo.PoolNode;

public final class FontEntryTable extends PoolNode {
    public String[] languageTags;
    public short[] glyphIndices;
    public byte[] codes;

    @Override
    public final void readFrom(ByteReader reader) {
        int tagCount = reader.readUnsignedShort();
        String[] tags = tagCount == 0 ? ByteReader.EMPTY_STRINGS : new String[tagCount];
        for (int ti = 0; ti < tagCount; ti++) {
            tags[ti] = reader.readAsciiString();
        }
        this.languageTags = tags;

        // The entries follow all the tag strings, so this count is read only after every tag has
        // been consumed.
        int entryCount = reader.readShort();
        glyphIndices = new short[entryCount];
        codes = new byte[entryCount];
        for (int ei = 0; ei < entryCount; ei++) {
            glyphIndices[ei] = (short) reader.readShort();
            codes[ei] = (byte) reader.readByte();
        }
    }
}
