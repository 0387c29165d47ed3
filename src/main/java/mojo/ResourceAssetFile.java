/*
 * Reads the base asset metadata, then skips two shorts and one byte.
 */
package mojo;

public final class ResourceAssetFile extends AssetFile {
    @Override
    public final void readMetadata(ByteReader reader, String path) {
        super.readMetadata(reader, path);

        reader.readShort();
        reader.readShort();
        reader.readByte();
    }
}
