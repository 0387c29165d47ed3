/*
 * Reads the base asset metadata, skips two bytes and an int, then keeps the next int as
 * layerCount.
 */
package mojo;

public final class DataAssetFile extends AssetFile {

    public int layerCount;

    @Override
    public final void readMetadata(ByteReader reader, String path) {
        super.readMetadata(reader, path);

        reader.readByte();
        reader.readByte();
        reader.readInt();

        layerCount = reader.readInt();
    }
}
