package mojo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

    /**
     * Decodes the image stored at offset in the pack; the names only identify it. Returns 0 on
     * success.
     */
    private int decodeAsset(long pack, String folderPath, String fileName, String extension, int offset, int length) {
        if (pack == 0) return 1;
        return decodeBuffer(Assets.mapped.get((int) pack - 1), offset, length);
    }

    /**
     * Decodes with BitmapFactory into width, height, components (4, RGBA with premultiplied alpha)
     * and data. Returns 0 on success and 1 when the bytes are no image.
     */
    private int decodeBuffer(byte[] buffer, int offset, int length) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, offset, length);
        if (bitmap == null) return 1;
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap converted = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            bitmap.recycle();
            bitmap = converted;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        components = 4;
        data = ByteBuffer.allocateDirect(width * height * 4);
        bitmap.copyPixelsToBuffer(data);
        data.rewind();
        bitmap.recycle();
        return 0;
    }

    public static void nativeInit() {
        // BitmapFactory needs no set-up.
    }

    private void releaseData(ByteBuffer bitmapPixels) {
        // The pixels are a Java buffer: dropping the reference in toTexture frees them.
    }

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
