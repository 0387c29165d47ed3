/*
 * Caches line and glyph spans for text drawn by a TextRenderer subclass, together with line
 * metrics read from a stream. updateLinesCache splits text at newlines and passes each non-empty
 * line to measureRun. measureRun records one glyph span per style run and one line span per line,
 * each as four ints in a growable array. The style packed into measureRun's result carries on to
 * the next line. maxWidth and totalHeight summarise the pass.
 */
package app.widget;

import mojo.ByteReader;
import mojo.Platform;
import mojo.TextRenderer;
import net.brinevio.flt.MainActivity;
import proguard.annotation.Keep;
import util.MathUtil;

public abstract class LineCache extends TextMeasurer {
    public int ascent;
    public int leftSide;
    public int topSide;
    public int rightSide;
    public int bottomSide;
    public int advanceWidth;
    public int lineSpanCount;
    public int maxWidth, totalHeight;
    public int glyphSpanCount;
    public int[] lineSpans;
    public int[] glyphSpans;
    public LineCache() {
		lineSpans=new int[(16)*4];
		glyphSpans = new int[(16)*4];
	}

    @Override
    public final void readFrom(ByteReader reader) {
        String language = MathUtil.language;
        int count = reader.readShort();
        for (int idx = 0; idx < count; idx++) {
            // Six flag bits: bit 0 means a tag string follows, and bits 1 to 4 mean left, top,
            // right and bottom bytes follow. Bit 5 means an advance byte follows. Each absent
            // value keeps its default.
            int packed = reader.readBits(6) << 1 >> 1;
            String tag = null;
            if ((packed & 1) != 0) {
                tag = reader.readAsciiString();
            }
            int a = reader.readByte();
            packed >>= 1;
            int left = (packed & 1) != 0 ? reader.readByte() : 0;
            packed >>= 1;
            int top = (packed & 1) != 0 ? reader.readByte() : 100;
            packed >>= 1;
            int right = (packed & 1) != 0 ? reader.readByte() : 100;
            packed >>= 1;
            int bottom = (packed & 1) != 0 ? reader.readByte() : 0;
            int advance = 100;
            if ((packed >> 1 & 1) != 0) {
                advance = reader.readUnsignedByte();
            }
            // the first entry without a tag, for the current language, or the last one is used
            if (ascent <= 0 && (tag == null || Platform.objectsEqual(language, tag)
                    || (idx + 1) == count)) {
                // Entries are taken only while ascent is not yet positive, so the first taken
                // entry with a positive ascent locks the metrics. With language "en", an entry
                // tagged "fr" with ascent 10 is skipped, and a following untagged entry with
                // ascent 12 is kept. The field is not reset, so a repeated read keeps the earlier
                // metrics.
                ascent = a;
                leftSide = left;
                topSide = top;
                rightSide = right;
                bottomSide = bottom;
                advanceWidth = advance;
            }
        }

        // these languages wrap only at spaces and hyphens
        if ("ko".equals(language) || "ru".equals(language)) {
            wrapCharLimit = Integer.MAX_VALUE;
        }
    }

    @Override
    public final TextLabel createRenderer() {
        LineRenderer renderer = new LineRenderer();
        renderer.measurer = this;
        renderer.cache = this;

        return renderer;
    }

    @Keep
    public void updateLinesCache(LineRenderer renderer, char[] chars, int start, int length) {
        // Works only in subclasses that are TextRenderer, and ensurePaint runs before each field
        // read.
        TextRenderer textRenderer = (TextRenderer) this;
        textRenderer.ensurePaint();
        int lh = textRenderer.lineHeight;
        textRenderer.ensurePaint();
        int tx = textRenderer.bottomSide;
        textRenderer.ensurePaint();
        int ph = textRenderer.paddedHeight;
        boolean todo = renderer.styleIndices != null;

        lineSpanCount = 0;
        glyphSpanCount = 0;

        int lineStart = start;
        int totalH = 0, maxW = 0, style = 0;

        int limit = start + length;
        for (int i = start; i < limit; i++) {
            if (chars[i] == '\n') {
                if (i > lineStart) {
                    int span = measureRun(todo, chars, lineStart, i, style);
                    style = (span >> 16) & 255;
                    maxW = Math.max(maxW, span & 65535);
                    totalH += lh;
                } else {
                    // An empty line still gets a line span with zero width and zero glyph spans,
                    // and it adds paddedHeight instead of lineHeight. So "ab\n\ncd" ends as lh +
                    // ph + lh - bottomSide.
                    addLineSpan(lineStart, i, 0, 0);
                    totalH += ph;
                }
                lineStart = i + 1;
            }
        }

        // Text after the last newline forms the final line. A trailing newline adds nothing, so
        // "ab\n" has one line span.
        if (limit > lineStart) {
            int span = measureRun(todo, chars, lineStart, limit, style);
            maxW = Math.max(maxW, span & 65535);
            totalH += lh;
        }

        maxWidth = maxW;
        totalHeight = totalH - tx;
    }

    public final void addGlyphSpan(int start, int end, int width, int style) {
        // Each span takes four slots. Capacity starts at 16 spans and doubles when full, and since
        // the lengths stay multiples of four, one doubling always makes room.
        int idx = (glyphSpanCount++) * 4;
        int[] spans = glyphSpans;
        if (idx >= spans.length) {
            int[] newSpans = new int[spans.length * 2];
            MainActivity activity = Platform.activity;
            System.arraycopy(spans, 0, newSpans, 0, spans.length);
            glyphSpans = newSpans;
        }
        spans = glyphSpans;
        spans[idx++] = start;
        spans[idx++] = end;
        spans[idx++] = width;
        spans[idx] = style;
    }

    public final void addLineSpan(int start, int end, int width, int count) {
        // A line span holds start, end, total width and the number of glyph spans the line
        // produced.
        int idx = (lineSpanCount++) * 4;
        int[] spans = lineSpans;
        if (idx >= spans.length) {
            int[] newSpans = new int[spans.length * 2];
            MainActivity activity = Platform.activity;
            System.arraycopy(spans, 0, newSpans, 0, spans.length);
            lineSpans = newSpans;
        }
        spans = lineSpans;
        spans[idx++] = start;
        spans[idx++] = end;
        spans[idx++] = width;
        spans[idx] = count;
    }

    // returns the run width in the low 16 bits and the style active at its end above them
    public final int measureRun(boolean todo, char[] chars, int start, int end, int style) {
        // Without style markers, the whole run becomes one glyph span and the loop is skipped.
        // With markers, "a\f2bc" at style 0 gives a span "a" at style 0, a span "bc" at style 2
        // and a line span with count 2. It returns width | 2 << 16, so the width must stay below
        // 65536 to unpack.
        int textStart = start;
        int spanCount = 0;
        int totalWidth = 0;

        if (!todo) {
            spanCount = 1;
            totalWidth = measureChars(chars, textStart, end - textStart);
            addGlyphSpan(textStart, end, totalWidth, style);
            textStart = end;
        }

        int spanWidth;
        while (textStart < end) {
            int markerIdx = -1;
            for (int i = textStart; i < end; i++) {
                if ('\f' == chars[i]) {
                    markerIdx = i;
                    break;
                }
            }
            int nextStart;
            if (markerIdx != -1) {
                nextStart = markerIdx + 2;

                if (markerIdx > textStart) {
                    spanWidth = measureChars(chars, textStart, markerIdx - textStart);
                    addGlyphSpan(textStart, markerIdx, spanWidth, style);
                    spanCount++;
                    totalWidth += spanWidth;
                }
                // The digit after '\f' sets the style for later spans, including spans on the
                // following lines.
                style = chars[markerIdx + 1] - '0';
                textStart = nextStart;
            } else {
                spanWidth = measureChars(chars, textStart, end - textStart);
                addGlyphSpan(textStart, end, spanWidth, style);
                spanCount++;
                totalWidth += spanWidth;
                break;
            }
        }
        addLineSpan(start, end, totalWidth, spanCount);
        return totalWidth | (style << 16);
    }
}
