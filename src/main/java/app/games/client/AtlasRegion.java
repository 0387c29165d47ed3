package app.games.client;

/**
 * One region of an image atlas, read from the resource table. Regions are looked up by image id
 * minus baseId; the texture is loaded on first use and cached here.
 */
public final class AtlasRegion {
   public static AtlasRegion[] regions;
   public static int baseId;
   public int imageId;
   public int frameWidth;
   public int frameHeight;
   public int atlasWidth;
   public int atlasHeight;
   public int padding;
   public Object texture;
}
