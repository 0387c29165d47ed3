package mojo;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import proguard.annotation.Keep;

/**
 * Native decoding fills width, height, components and data. Those fields are kept so native code
 * can set them by name.
 */
final class ImageLoader
{
    /**
     * This maps 0 to 4 components onto themselves. Any other count throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] channelIndices = new int[] {
        0,
        1,
        2,
        3,
        4
    };

    private native int decodeAsset(long pack, String folderPath, String fileName, String extension, int offset, int length);

    private native int decodeBuffer(byte[] buffer, int offset, int length);

    public static native void nativeInit();

    private native void releaseData(ByteBuffer bitmapPixels);

    @Keep public int width;
    @Keep public int height;
    @Keep public int components;
    @Keep public ByteBuffer data;

    /**
     * Uploads the pixels, then frees the native buffer and nulls data, so it works once per
     * decode.
     */
    public final SpriteQuad toTexture() {
        int width = this.width,
            height = this.height,
            components = this.components;
        ByteBuffer data = this.data;

        int channelMask = channelIndices[components],
            sourceFormatFlags = GlRenderer.texelFormats[channelMask];

        Texture outputTexture = GlRenderer.createTexture(width, height, channelMask);
        outputTexture.bind();
        GLES20.glTexSubImage2D(
            GLES20.GL_TEXTURE_2D,
            0, 0, 0,
            width, height, sourceFormatFlags,
            GLES20.GL_UNSIGNED_BYTE,
            data
        );
        Texture.unbind();
        releaseData(this.data);
        this.data = null;

        SpriteQuad sprite;
        (sprite = new SpriteQuad()).update(0, 0, width, height, outputTexture);
        return sprite;
    }

    public final boolean loadAsset(AssetFile assetFile) {
        AssetPack pack = assetFile.pack;
        // An asset without a pack passes handle 0.
        long packHandle = pack == null ? 0L : pack.nativeHandle;

        // Native code returns 0 on success.
        return (0 == decodeAsset(
           packHandle,
           assetFile.folder,
           assetFile.basename,
           assetFile.suffix,
           assetFile.offset,
           assetFile.length
        ));
    }
}
