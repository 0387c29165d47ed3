/*
 * Renders text into a texture. layoutText has the line cache split the characters into lines and
 * styled spans, draws each span with the font's Paint into a bitmap, copies that into a texture
 * kept between layouts, and points the quad at it. commit sends the quad with the label's colour,
 * and dispose frees the texture.
 */
package app.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import mojo.GlRenderer;
import mojo.SpriteQuad;
import mojo.TextRenderer;
import mojo.Texture;

/**
 * Text label for a system font: the lines are drawn with the font's Paint into a bitmap, which is
 * uploaded as a texture and shown as one quad.
 */
public final class LineRenderer extends TextLabel {
    public LineCache cache;
    public Texture texture;
    public final SpriteQuad quad = new SpriteQuad();

    @Override
    public final TextLabel layoutText(char[] chars, int length, int flags) {
        LineCache lines = cache;
        lines.updateLinesCache(this, chars, 0, length);
        TextRenderer font = (TextRenderer) lines;
        int w = lines.maxWidth;
        // A negative total height counts as empty.
        int h = Math.max(lines.totalHeight, 0);
        width = w;
        height = h;
        minX = 0.0f;
        minY = 0.0f;
        maxX = w;
        maxY = h;
        baseline = font.ascent2;
        // Empty text keeps size zero and skips the bitmap and the texture, so commit then draws
        // nothing.
        if (w == 0 || h == 0) {
            return this;
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = font.paint;
        int savedColor = paint.getColor();
        int[] styles = styleIndices;
        // Lines are aligned against the widest one: flag 16 centres them, flag 2 aligns them right.
        int shift = (flags & 16) != 0 ? 1 : 0;
        boolean aligned = (flags & 18) != 0;
        int y = 0;
        int glyph = 0;
        for (int line = 0; line < lines.lineSpanCount; line++) {
            int start = lines.lineSpans[line * 4];
            int end = lines.lineSpans[line * 4 + 1];
            int lineWidth = lines.lineSpans[line * 4 + 2];
            int spans = lines.lineSpans[line * 4 + 3];
            // With flag 16 the spare width is halved. A 40-pixel line in 100-pixel text starts at
            // 30, or at 60 with flag 2 alone.
            float x = aligned ? (w - lineWidth) >> shift : 0;
            for (int k = 0; k < spans; k++, glyph++) {
                int spanStart = lines.glyphSpans[glyph * 4];
                int spanEnd = lines.glyphSpans[glyph * 4 + 1];
                int style = lines.glyphSpans[glyph * 4 + 3];
                // A style index past the table, or no table, draws in opaque white (-1).
                paint.setColor(styles != null && style < styles.length ? styles[style] : -1);
                // drawText takes the baseline, so the ascent moves the text down into its line.
                canvas.drawText(chars, spanStart, spanEnd - spanStart, x, y + font.ascent2, paint);
                x += lines.glyphSpans[glyph * 4 + 2];
            }
            // An empty line is shorter than a line holding text.
            y += end > start ? font.lineHeight : font.paddedHeight;
        }
        // The Paint belongs to the font, so its colour is put back.
        paint.setColor(savedColor);

        // The texture is reused while it is big enough and replaced only when the text outgrows
        // it, never smaller than 64 by 16 pixels.
        if (texture == null || texture.widthPx < w || texture.heightPx < h) {
            if (texture != null) {
                texture.handle.release();
            }
            texture = GlRenderer.createTexture(Math.max(w, 64), Math.max(h, 16), 4);
        }
        texture.bind();
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        Texture.unbind();
        bitmap.recycle();
        // The quad covers only w by h of a texture that may be larger.
        quad.update(0, 0, w, h, texture);
        return this;
    }

    @Override
    public final void commit() {
        if (width != 0 && height != 0) {
            quad.index = index;
            quad.commit();
        }
    }

    @Override
    public final void dispose() {
        if (texture != null) {
            texture.handle.release();
            texture = null;
        }
    }
}
