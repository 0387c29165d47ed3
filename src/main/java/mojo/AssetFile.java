/*
 * Describes one file inside an asset pack: its pack, index, folder, name parts, and the byte
 * offset and length that readMetadata reads as two ints.
 */
package mojo;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Keep
@KeepClassMembers
public class AssetFile {
    public int index;
    public AssetPack pack;
    public String folder;
    public String basename;
    public String suffix;
    public int offset;
    public int length;

    public void readMetadata(ByteReader reader, String parentSuffix) {
        this.offset = reader.readInt();
        this.length = reader.readInt();
    }
}
