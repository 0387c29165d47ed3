/*
 * Lays out text as textured quads and draws them. layoutText moves a pen across the characters and
 * writes four vertices per quad into geometry that every instance shares. It then computes the
 * label's box and uploads the geometry into this instance's own vertex buffer, which commit later
 * binds and draws. The next layout rewrites the shared geometry, so the upload must happen within
 * the same call, as it does at the end of layoutText.
 */
package app.widget;

import buffer.BufferHolder;
import game.entity.ObjectPool;
import math.Box;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.Rect2;
import mojo.Sprite;
import mojo.Texture;
import mojo.VertexBuffer;

public final class TextLayout extends TextLabel {
    public static ObjectPool sharedContext;
    public static final Box sharedMetrics = new Box();
    public final BufferHolder bufferHolder;
    public Texture glyphSet;
    public int bufferCapacity;
    public int vertexCount;
    public int bufferSize;
    public VertexBuffer texture;
    public VertexBuffer buffer;
    public WordLayout textStyle;

    public TextLayout() {
        // The object pool is created lazily and shared by all instances. Each instance gets its
        // own holder for its vertex buffer.
        if (sharedContext == null) {
            sharedContext = new ObjectPool(0);
        }
        ObjectPool context = sharedContext;
        BufferHolder holder = new BufferHolder();
        holder.pool = context;
        bufferHolder = holder;
    }

    @Override
    public final void dispose() {
        // Zero capacity makes the next layoutText allocate a fresh buffer instead of reusing the
        // released one.
        bufferCapacity = 0;
        BufferHolder holder = bufferHolder;
        VertexBuffer old = holder.vertexBuffer;
        if (old != null) {
            old.release();
            holder.vertexBuffer = null;
        }
    }

    @Override
    public final void commit() {
        // A layout with no quads draws nothing, and commit returns without any GL call.
        if (vertexCount != 0) {
            GlRenderer.setDepthFunc(index);
            GlRenderer.bindTexture(glyphSet);
            GlRenderer.setVertexArray(texture);
            GlRenderer.bindVertices(buffer, 0);
            GlRenderer.drawElements(4, 0, vertexCount);
        }
    }

    @Override
    public final TextLabel layoutText(char[] chars, int length, int flags) {
        // Empty text zeroes the size and count but still runs the code below, which then writes no
        // quads.
        if (length == 0) {
            width = 0;
            height = 0;
            vertexCount = 0;
        }
        int scanOff = 0;
        WordLayout style = textStyle;
        int lh = style.lineHeight;
        int spaceW = style.spaceAdvance;
        int kernPenalty = style.kerning;
        int italicSkew = style.advance;
        short[] widthEntries = style.widthTable;
        boolean fullWidthForm = (style.flags & 6) == 4;
        int scanEnd = scanOff + length;
        int descent = style.maxTop + style.descent;

        // Multi-line text is aligned against its widest line: shift 0 aligns right, shift 1 centres.
        int cropColLimit = 0;
        int isAltForm = 0;
        int xUpperBound = 0;
        // Flag bits 2 and 16 request alignment, and bit 16 selects the one-bit shift. Alignment
        // applies only when the measured height exceeds maxTop plus descent.
        if ((flags & 18) != 0) {
            if ((flags & 16) != 0) {
                isAltForm = 1;
            }
            Rect2 fullSize = style.measureExtent(chars, length);
            if (fullSize.height > descent) {
                cropColLimit = fullSize.width;
                int headEnd = scanEnd;
                for (int k = scanOff; ; k++) {
                    if (k >= scanEnd) {
                        break;
                    }
                    if (chars[k] == '\n') {
                        headEnd = k;
                        break;
                    }
                }
                // Subtraction binds tighter than the shift, so the offset is (widest - first line)
                // >> shift. A widest line of 100 and a first line of 60 give 40, or 20 when
                // centred.
                xUpperBound = cropColLimit - style.measureChars(chars, scanOff, headEnd - scanOff) >> isAltForm;
            }
        }

        // Without styleIndices the page stays -1, and any '\f' marker in the text then requires
        // styleIndices to be present.
        int pageIndex = -1;
        int[] paragraphSpans = styleIndices;
        if (paragraphSpans != null) {
            pageIndex = paragraphSpans[0];
        }

        int cursorY = style.maxTop;
        int glyphCount = 0;
        // Style flag 16 reserves two quads per character, which leaves room for combined glyphs
        // that draw an overlay.
        if ((style.flags & 16) != 0) {
            glyphCount = 1;
        }
        int maxVertices = (length << glyphCount) * 4;
        // grow the shared geometry in steps of 128 vertices
        if (maxVertices > WordLayout.sharedCount) {
            if (WordLayout.sharedGeometry == null) {
                WordLayout.sharedGeometry = new GeometryData();
            } else {
                WordLayout.sharedGeometry.release();
            }
            // Sizes round up to a multiple of 128, so 300 vertices allocate 384. The shared
            // geometry is reallocated only when a layout needs more than it holds.
            int rounded = maxVertices + 127;
            rounded &= -128;
            WordLayout.sharedGeometry.allocate(rounded, 8338);
            WordLayout.sharedCount = rounded;
        }
        GeometryData geo = WordLayout.sharedGeometry;
        int writeIdx = 0;

        int cursorX = xUpperBound;
        int lineStartX = xUpperBound;
        int prevGlyph = -1;
        int leftOverflowBar = 0;
        int overflow = 0;
        int pendingKerning = 0;
        boolean skipKerning = false;

        for (int charIndex = scanOff; charIndex < scanEnd; charIndex++) {
            char c = chars[charIndex];
            if (c == '\n') {
                // skipKerning is true only when nothing but style markers came after the previous
                // newline. So an empty line advances by style.height rather than lineHeight.
                cursorY += skipKerning ? style.height : lh;
                if (cropColLimit != 0) {
                    int headEnd = scanEnd;
                    for (int k = charIndex + 1; k < scanEnd; k++) {
                        if (chars[k] == '\n') {
                            headEnd = k;
                            break;
                        }
                    }
                    // Each following line is aligned against the widest line in the same way.
                    // lineStartX keeps the leftmost start, so the final width covers all lines.
                    cursorX = cropColLimit - style.measureChars(chars, charIndex + 1,
                            (headEnd - charIndex) - 1) >> isAltForm;
                } else {
                    cursorX = 0;
                }
                lineStartX = Math.min(lineStartX, cursorX);
                skipKerning = true;
                pendingKerning = 0;
            } else if (c == '\f') {
                // '\f' followed by a digit selects the style page for the following glyphs
                charIndex++;
                pageIndex = paragraphSpans[chars[charIndex] - 48];
                // The continue skips the resets at the end of the loop, so kerning and skew carry
                // across a marker.
                continue;
            } else {
                int glyphId = style.glyphIndexOf(c, fullWidthForm);
                // -1 marks a character with nothing to draw. It neither moves the pen nor clears
                // the previous glyph.
                if (glyphId == -1) {
                    skipKerning = false;
                    continue;
                }
                if (glyphId != -2) {
                    // Kerning queued by a space is added only before a glyph whose base id is
                    // below kerningLimit.
                    if ((glyphId & 0xffff) < style.kerningLimit && pendingKerning > 0) {
                        cursorX += pendingKerning;
                        pendingKerning = 0;
                    }
                    // overflow holds the skew advance left by the previous glyph. It is added
                    // between consecutive glyphs but not after a space or at a line start.
                    cursorX += overflow;
                    if (glyphId < style.secondaryStart) {
                        cursorX += style.kerningAdjust(prevGlyph, glyphId);
                        short[] atlasMap = style.glyphTable;
                        // glyphTable holds two shorts per glyph: a vertical offset and an atlas
                        // entry index. widthEntries holds four shorts per atlas entry: x, y, width
                        // and height.
                        int qStart = glyphId * 2;
                        short head0 = atlasMap[qStart];
                        int subAtlas = atlasMap[qStart + 1] * 4;
                        short x0 = widthEntries[subAtlas];
                        short y0 = widthEntries[subAtlas + 1];
                        short w0 = widthEntries[subAtlas + 2];
                        short h0 = widthEntries[subAtlas + 3];
                        // The quad sits at the pen, raised by the glyph's offset, and the pen then
                        // advances by the glyph width. xUpperBound tracks the furthest right edge
                        // reached, and leftOverflowBar tracks the lowest baseline.
                        style.drawGlyph(geo, writeIdx, cursorX, cursorY - head0,
                                x0, y0, w0, h0, pageIndex);
                        cursorX += w0;
                        xUpperBound = Math.max(xUpperBound, cursorX);
                        leftOverflowBar = Math.max(leftOverflowBar, cursorY);
                        writeIdx += 4;
                    } else {
                        // combined glyph: base glyph in the low 16 bits, overlay glyph in the high 16 bits
                        int secondGid = glyphId >> 16;
                        int primaryGid = glyphId & 0xffff;
                        cursorX += style.kerningAdjust(prevGlyph, primaryGid);
                        short[] atlasMap = style.glyphTable;
                        int qStart = primaryGid * 2;
                        short head0 = atlasMap[qStart];
                        int subAtlas = atlasMap[qStart + 1] * 4;
                        short x0 = widthEntries[subAtlas];
                        short y0 = widthEntries[subAtlas + 1];
                        short w0 = widthEntries[subAtlas + 2];
                        short h0 = widthEntries[subAtlas + 3];
                        int drawY = cursorY - head0;
                        // Kerning against the next glyph uses the base id, not the packed pair.
                        glyphId = primaryGid;
                        style.drawGlyph(geo, writeIdx, cursorX, drawY, x0, y0, w0, h0, pageIndex);
                        short[] atlasMap2 = style.glyphTable;
                        int qStart2 = secondGid * 2;
                        short head1 = atlasMap2[qStart2];
                        int subAtlas2 = atlasMap2[qStart2 + 1] * 4;
                        short x1 = widthEntries[subAtlas2];
                        short y1 = widthEntries[subAtlas2 + 1];
                        short w1 = widthEntries[subAtlas2 + 2];
                        short h1 = widthEntries[subAtlas2 + 3];
                        // The overlay is centred on the base glyph: a base width of 20 and an
                        // overlay width of 10 give dx 5. descentAlt and extraHeight then shift it.
                        float dx = (float) (w0 - w1) / 2.0f;
                        float dx2 = dx + (cursorX + style.descentAlt);
                        int yAdj = style.extraHeight - head1;
                        style.drawGlyph(geo, writeIdx + 4, dx2, drawY + yAdj,
                                x1, y1, w1, h1, pageIndex);
                        cursorX += w0;
                        xUpperBound = Math.max(xUpperBound, cursorX);
                        leftOverflowBar = Math.max(leftOverflowBar, cursorY);
                        writeIdx += 8;
                    }
                    prevGlyph = glyphId;
                    overflow = italicSkew;
                    skipKerning = false;
                    continue;
                }
                // -2 is drawn as a gap of spaceAdvance. It breaks the kerning chain and may queue
                // the kerning penalty for the next glyph.
                cursorX += spaceW;
                pendingKerning = prevGlyph >= 0 && prevGlyph < style.kerningLimit ? kernPenalty : 0;
                skipKerning = false;
            }
            prevGlyph = -1;
            overflow = 0;
        }

        int lineWidth = xUpperBound - lineStartX;
        int lineHeight;
        // The height reaches the lowest baseline plus descent. It stays 0 while leftOverflowBar is
        // 0, as it is when no glyph was drawn.
        if (leftOverflowBar != 0) {
            lineHeight = leftOverflowBar + style.descent;
        } else {
            lineHeight = leftOverflowBar;
        }
        Texture glyphPage = style.metrics;
        int quadCount = writeIdx / 4;
        int lineTop = style.maxTop;
        boolean k = (flags & 192) != 0;

        // Flags 64 or 128 replace the pen-based box with the bounds of the written vertices, read
        // from sharedMetrics after getBounds. The baseline is then measured from that box's top.
        if (k) {
            Box box = sharedMetrics;
            GeometryData pos = geo;
            int offset = quadCount * 4;
            pos.getBounds(offset);
            float minx = box.minX;
            minX = minx;
            minY = box.minY;
            maxX = box.maxX;
            maxY = box.maxY;
            baseline = (float) lineTop - minY;
        } else {
            minX = 0.0f;
            minY = 0.0f;
            maxX = (float) lineWidth;
            maxY = (float) lineHeight;
            baseline = (float) lineTop;
        }
        // With flag 128, geometry whose tight size differs is shifted so its bounds start at 0,0,
        // and that size becomes the label size.
        if ((flags & 128) != 0) {
            int w = (int) (maxX - minX);
            int h = (int) (maxY - minY);
            if (w != lineWidth || h != lineHeight) {
                float tx = -minX;
                float ty = -minY;
                int offset = quadCount * 4;
                geo.translate(tx, ty, offset);
                minX = 0.0f;
                minY = 0.0f;
                maxX = (float) w;
                maxY = (float) h;
                lineWidth = w;
                lineHeight = h;
            }
        }
        width = lineWidth;
        height = lineHeight;
        glyphSet = glyphPage;
        bufferSize = quadCount * 4;
        int cap = bufferSize;
        int bufCap = bufferCapacity;
        // The vertex buffer grows in steps of 128 vertices, like the shared geometry, so 200
        // vertices get 256. The buffer is kept for later, smaller layouts.
        if (cap > bufCap) {
            BufferHolder holder = bufferHolder;
            VertexBuffer old = holder.vertexBuffer;
            if (old != null) {
                old.release();
                holder.vertexBuffer = null;
            }
            int newCap = bufferSize + 127;
            bufferCapacity = newCap & -128;
            ObjectPool pool = holder.pool;
            int poolLimit = pool.limit;
            holder.vertexBuffer = GlRenderer.createBuffer(bufferCapacity, poolLimit, false);
            buffer = holder.vertexBuffer;
        }
        // commit draws six elements per quad. Only the used region of the shared geometry is
        // uploaded.
        vertexCount = quadCount * 6;
        if (vertexCount > 0) {
            texture = Sprite.getGeometry(quadCount);
            VertexBuffer vbo = buffer;
            vbo.uploadRegion(geo, 0, 0, bufferSize);
        }
        return this;
    }
}
