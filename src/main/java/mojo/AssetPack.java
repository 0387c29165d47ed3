/*
 * Reads one pack's index from a ByteReader and later publishes its file paths into the shared hash
 * table in Assets. readDatum must run first: it reads the name, file count, export flag and groups
 * of entries. Each entry goes through readAssetFile, which builds an AssetFile or a subclass
 * chosen by two type bits, or treats a name starting with '@' as a variant of the previous file.
 * registerAssets then hashes each folder/basename path with 64-bit FNV-1a and stores the file in
 * Assets.hashKeys and Assets.hashFiles.
 */
package mojo;

import n2.Settings;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Keep
@KeepClassMembers
public class AssetPack {
    String name;
    /**
     * Count of regular files read so far and the next file index, since variants reuse the
     * previous index.
     */
    private int assetIndexSerial;
    private AssetFile[] assetFiles;

    int index;

    private static final int FLAG_EXPORT_SYMBOLS = 1;  // set from the pack header
    private static final int FLAG_CLOSED = 2;

    int flags;

    public long nativeHandle;  // Handle returned by mapPack

    /*
     * Read asset file
     */
    private String readAssetFile(ByteReader reader, String parentFolder, String childBasename, String prefixMatch) {

        // Get basename
        String basename = reader.readAsciiString();

        // Get parameters
        int ops = reader.readBits(3);
        // Bit 0 says an extension string follows, and bits 1 and 2 pick the file type; e.g. ops 5
        // gives an extension and type 2, a DataAssetFile.
        boolean hasExt = (ops & 1) != 0;
        int flags = (ops >> 1) & 3;

        char control = basename.charAt(0);
        boolean isExtension = control == '@';

        if(isExtension) {
            // Variant of the previous file; used only when its name matches prefixMatch
            boolean doMatch = prefixMatch.regionMatches(0, basename, 1, basename.length() - 1);

            if(doMatch) {
                AssetFile lastFile = this.assetFiles[this.assetIndexSerial - 1];
                // A matching variant overwrites the last regular file at the same index and keeps
                // its basename; the serial and the inherited suffix stay unchanged.
                this.assetFiles[this.assetIndexSerial - 1] = readFile(reader, this.assetIndexSerial - 1, lastFile.basename, parentFolder, childBasename, hasExt, flags);
            }
            else {
                // A non-matching variant is still consumed so the reader stays aligned with the
                // next entry.
                skipFile(reader, parentFolder, basename, hasExt, flags);
            }
        }
        else {
            AssetFile file = readFile(reader, this.assetIndexSerial++, basename, parentFolder, childBasename, hasExt, flags);
            this.assetFiles[file.index] = file;
            // update suffix to current file
            childBasename = file.suffix;
        }

        return childBasename;
    }

    private AssetFile readFile(ByteReader reader, int index, String basename, String folder, String childBasename, boolean hasExt, int flags) {

        AssetFile file;

        switch (flags) {
            case 1:
                file = new ResourceAssetFile();
                break;
            case 2:
                file = new DataAssetFile();
                break;
            case 0:
            default:
                file = new AssetFile();
                break;
        }

        file.pack = this;
        file.index = index;
        file.folder = folder;
        file.basename = basename;
        // Without its own extension, the file takes the suffix of the last regular file, which
        // readAssetFile passes in as childBasename.
        file.suffix = hasExt ? reader.readAsciiString() : childBasename;
        file.readMetadata(reader, childBasename);

        return file;
    }

    private void skipFile(ByteReader reader, String folder, String basename, boolean hasExt, int flags) {
        // Must consume exactly what readFile would: the extension string's length and bytes, 8
        // bytes of offset and length, and 5 or 10 more for types 1 and 2. Those extra counts must
        // equal what those classes' readMetadata reads.
        int bytes = hasExt ? reader.readUnsignedShort() : 0;

        // File metadata header
        bytes += 4 + 4;

        switch (flags) {
            case 1:
                bytes += 5;
                break;
            case 2:
                bytes += 10;
                break;
            case 0:
        }

        reader.skip(bytes);
    }

    public AssetFile getFile(int index) {
        return this.assetFiles[index];
    }

    public boolean isClosed() {
        return (this.flags & FLAG_CLOSED) != 0;
    }

    public int readDatum(ByteReader reader, String folder) {

        // Fill metadata
        String name = reader.readAsciiString();
        this.name = name;

        // File count must never be more than 1023 (10 bits)
        int files = reader.readShort();

        // File option flags
        int fileFlags = reader.readByte();

        // Fill fileFlags
        this.flags |= fileFlags != 0 ? FLAG_EXPORT_SYMBOLS : 0;

        // Create file array
        this.assetFiles = new AssetFile[files];

        // Read asset file groups
        String childBasename = null;
        int groups = reader.readShort();
        for (int i = 0; i < groups; i++) {

            // Read group header
            String groupFolder = reader.readAsciiString();
            int groupFiles = reader.readShort();
            for(int j = 0; j < groupFiles; j++) {
                // childBasename carries across groups, so a group's first file can inherit the
                // previous group's suffix.
                childBasename = readAssetFile(reader, groupFolder, childBasename, folder);
            }
        }
        // Only exporting packs report a count; Assets.load sums these counts to size its hash
        // table.
        return (fileFlags != 0) ? this.assetIndexSerial : 0;
    }

    public void registerAssets(Settings hashtab) {

        if((this.flags & FLAG_EXPORT_SYMBOLS) == 0) {
            return;
        }

        int copy = 0;
        String lastFolder = null;

        for (int i = 0; i < this.assetIndexSerial; i++) {
            AssetFile asset = this.assetFiles[i];
            // Folders are compared by reference: the same string object keeps the 'folder/' prefix
            // and only trims back to it. E.g. 'gfx/a' then 'gfx/b' reuses the first 4 chars.
            if((lastFolder == asset.folder)) {
                hashtab.ensureCapacity(copy);
                hashtab.length = copy;
            }
            else {
                hashtab.length = 0;
                hashtab.append(asset.folder);
                hashtab.ensureCapacity(hashtab.length + 1);
                hashtab.chars[hashtab.length++] = '/';
                copy = hashtab.length;
                lastFolder = asset.folder;
            }
            hashtab.append(asset.basename);

            // Make hash of path
            long num = 0xcbf29ce484222325L;
            for(int idx = 0; idx != hashtab.length; idx++) {
                // Assets.findFile computes the same hash, so a lookup string must equal folder +
                // '/' + basename exactly.
                num = (num ^ hashtab.chars[idx]) * 0x100000001b3L;
            }

            int ind = Assets.findSlot(num);
            if(ind >= 0) {
                // Same path already registered: the later file replaces it
                AssetFile old = Assets.hashFiles[ind];
                Assets.hashFiles[ind] = asset;
            }
            else {
                // A negative slot encodes the free position as -slot - 1.
                ind = -ind - 1;
                Assets.hashKeys[ind] = num;
                Assets.hashFiles[ind] = asset;
            }
        }
    }

    public void setClosed() {
        this.flags |= FLAG_CLOSED;
    }
}
