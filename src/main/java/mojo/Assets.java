package mojo;

import n2.Settings;
import util.MathUtil;

public class Assets {

    /**
     * The bytes of each open pack: handle h is mapped.get(h - 1). Handle 0 means no pack.
     */
    public static final java.util.ArrayList<byte[]> mapped = new java.util.ArrayList<>();

    /**
     * Opens the app asset of that name and keeps its bytes; 0 when it cannot be read.
     */
    private static long mapPack(String packName) {
        try (java.io.InputStream in = Platform.activity.getAssets().open(packName)) {
            mapped.add(Platform.readFully(in));
            return mapped.size();
        } catch (java.io.IOException e) {
            Platform.logError(e);
            return 0;
        }
    }

    private static void unmapPack(long handle) {
        if (handle != 0) mapped.set((int) handle - 1, null);
    }

    /**
     * The bytes of file, read from its pack.
     */
    static byte[] read(AssetFile file) {
        byte[] pack = mapped.get((int) file.pack.nativeHandle - 1);
        return java.util.Arrays.copyOfRange(pack, file.offset, file.offset + file.length);
    }

    public static int tableSize;
    public static int probeStep;

    public static long hashKeys[];

    public static AssetFile hashFiles[];

    public static AssetPack packs[];

    public static void closePack(AssetFile file) {
        AssetPack pack = file.pack;
        Assets.unmapPack(pack.nativeHandle);
        pack.setClosed();
    }

    public static SpriteQuad getImage(int serial) {
        AssetFile file = getFileById(serial);
        SpriteQuad img = Platform.loadImage(file);
        return img;
    }

    // Open addressing: returns the slot of assetId, or -(free slot) - 1 if absent
    public static int findSlot(long assetId) {
        // % can give a negative index, so the next line takes its absolute value: -7 becomes 7.
        int idx = (int)(assetId % tableSize);
        idx = (idx ^ (idx >> 31)) - (idx >> 31);
        long v;
        while(true) {
            v = hashKeys[idx];
            if (v == 0) {
                break;
            }
            if (v == assetId) {
                return idx;
            }
            // An odd tableSize n with step (n-1)/2 is coprime, so probing visits every slot. The
            // loop ends at a zero key, and key 0 marks an empty slot.
            idx = (idx + probeStep) % tableSize;
        }
        return -idx-1;
    }

    public static AssetFile getFileById(int id) {
        // Id layout: bits 0..9 are the file index and bits 10..17 are the pack number plus one.
        // For example, 0x0805 gives pack 1, file 5.
        int packIndex = ((id >> 10) & 0xff) - 1;
        AssetPack pack = packs[packIndex];
        return pack.getFile(id & 0x3ff);
    }

    public static AssetFile findFile(String name) {

        // Same FNV-1a as registerAssets, so the name must be the full "folder/basename".
        long num = 0xcbf29ce484222325L;
        for(int i = 0, sz = name.length(); i < sz; i++) {
            int c =  name.charAt(i);
            num = (num ^ c) * 0x100000001b3L;
        }

        int ind = Assets.findSlot(num);
        return ind < 0 ? null : hashFiles[ind];
    }

    public static void load(ByteReader assetList, int packCount) {

        Settings hashtab = new Settings(32);
        String language = MathUtil.language;

        // Create pack array
        packs = new AssetPack[packCount];

        // Read pack descriptions
        int sum = 0;
        for(int i = 0; i < packCount; i++) {
            AssetPack pack = new AssetPack();
            pack.index = i;
            sum += pack.readDatum(assetList, language);
            packs[i] = pack;
        }

        // Keep the table at most 30% full; the size is made odd
        tableSize = (Math.max(sum, 32) * 100) / 30 | 1;

        // Probe step
        probeStep = tableSize/2;

        // Allocate hashkeys
        hashKeys = new long[tableSize];

        // Allocate files
        hashFiles = new AssetFile[tableSize];

        // Register names and open each pack
        for(int i = 0; i < packs.length; i++) {

            // Hash up file names
            AssetPack pack = packs[i];
            // Every pack's names are hashed before that pack is mapped.
            pack.registerAssets(hashtab);

            // Open asset pack
            long handle = mapPack(pack.name);
            pack.nativeHandle = handle;
        }
    }
}
