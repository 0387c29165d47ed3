/*
 * Base for font measurers: subclasses supply line metrics and run widths, and the shared methods
 * here build text extents and word-wrapped strings from them. Results and scratch text live in
 * static buffers shared by every measurer. So a returned Rect2 or the contents of charBuffer hold
 * only until the next call that uses them. FontIndex lookups return entries from registry.
 */
package app.widget;

import n2.Settings;
import app.mesh.Atlas;
import mojo.PoolNode;
import mojo.Rect2;

public abstract class TextMeasurer extends PoolNode {
    public static final Rect2 measureBuffer = new Rect2();
    public static final Settings charBuffer = new Settings(128);
    public static TextMeasurer[] registry;
    public static Atlas defaultFont;
    /**
     * Characters below this limit join the current word. Characters at or above it start a new
     * word, so each of them may wrap on its own.
     */
    public int wrapCharLimit = 512;

    public abstract int lineHeight();

    public abstract int lineGap();

    public abstract int emptyLineHeight();

    public abstract int measureChars(char[] chars, int start, int length);

    public abstract TextLabel createRenderer();

    /**
     * Allows a break at every index unless a subclass overrides it.
     */
    public boolean canBreakAt(char[] chars, int index) {
        return true;
    }

    /**
     * Returns the shared measureBuffer, so the next call overwrites it. Each non-empty line adds
     * lineHeight() and each empty line adds emptyLineHeight(). A final line with no trailing
     * newline adds lineHeight() - lineGap(). "ab\n\ncd" gives lineHeight + emptyLineHeight +
     * lineHeight - lineGap, and empty text gives 0 by 0.
     */
    public final Rect2 measureExtent(char[] text, int length) {
        int lineH = lineHeight();
        int gap = lineGap();
        int emptyLineH = emptyLineHeight();
        int textEnd = 0 + length;
        int lineStart = 0, maxWidth = 0, totalHeight = 0;
        for (int i = 0; i < textEnd; i++) {
            if (text[i] == '\n') {
                if (i > lineStart) {
                    totalHeight += lineH;
                    maxWidth = Math.max(maxWidth, measureChars(text, lineStart, i - lineStart));
                } else {
                    totalHeight += emptyLineH;
                }
                lineStart = i + 1;
            }
        }
        if (textEnd > lineStart) {
            totalHeight += lineH - gap;
            maxWidth = Math.max(maxWidth, measureChars(text, lineStart, textEnd - lineStart));
        }
        Rect2 cached = measureBuffer;
        cached.width = maxWidth;
        cached.height = totalHeight;
        return cached;
    }

    public int measureString(String text) {
        // Copies the string into the shared charBuffer, which wrapText also uses as scratch, and
        // then measures it.
        Settings buf = charBuffer;
        buf.length = 0;
        buf.append(text);
        return measureChars(buf.chars, 0, buf.length);
    }

    public final String wrapText(int maxLineWidth, String text) {
        int srcStart = 0;
        int srcEnd = srcStart + text.length();
        // Each word adds at most one inserted newline, and the rest of the input is either copied
        // or dropped, so twice the input length is enough.
        char[] output = new char[text.length() * 2];
        int outIdx = 0, lineStartIdx = 0;
        boolean canFormat = false;
        int cursor = srcStart;
        while (true) {
            boolean spacePending = false;
            boolean isMultiByte = false;
            while (cursor < srcEnd) {
                char ch = text.charAt(cursor);
                // Leading whitespace and zero-width spaces are consumed here. A run of spaces
                // collapses into one pending space, and a newline is copied and starts a new line.
                // A '\f' is copied together with the character after it, and other control
                // characters are dropped.
                if (ch <= ' ' || ch == '\u200B') {
                    spacePending |= (ch == ' ');
                    cursor++;
                    if (ch == '\n') {
                        int newlineIdx = outIdx + 1;
                        output[outIdx] = '\n';
                        outIdx = newlineIdx;
                        lineStartIdx = newlineIdx;
                    } else if (ch == '\f') {
                        int mb = outIdx + 1;
                        output[outIdx] = '\f';
                        outIdx = mb + 1;
                        output[mb] = text.charAt(cursor);
                        cursor++;
                        isMultiByte = true;
                    }
                } else {
                    break;
                }
            }
            if (cursor >= srcEnd) {
                break;
            }

            // The word runs until whitespace or a character that may start a line. A hyphen is
            // kept and ends the word, so "well-known" splits into "well-" and "known". '\f' pairs
            // are skipped inside a word.
            int wordEnd = cursor + 1;
            while (wordEnd < srcEnd) {
                char wch = text.charAt(wordEnd);
                if (wch == '\f') {
                    wordEnd += 2;
                    isMultiByte = true;
                    continue;
                }
                int advance;
                if (wch > ' ' && wch != '\u200B') {
                    if (wch == '-') {
                        advance = 1;
                    } else if (wch < wrapCharLimit
                            // characters that may not begin a line stay with the preceding word
                            || "\u3001\u30fd\u30fe\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096\u31f0\u31f1\u31f2\u31f3\u31f4\u31f5\u31f6\u31f7\u31f8\u31f9\u31fa\u31fb\u31fc\u31fd\u31fe\u31ff\u3005\u303b\u3002\u301c\u2014\u2026\u2025\u3033\u3034\u3035"
                            .indexOf(wch) != -1) {
                        // With the default limit of 512, two kanji become two words, while a
                        // following U+30FC stays attached to the word before it.
                        advance = -1;
                    } else {
                        advance = 0;
                    }
                } else {
                    advance = 0;
                }
                if (advance != -1) {
                    wordEnd += advance;
                    break;
                }
                wordEnd++;
            }
            // The pending space is written first and the word is copied after it, so the measured
            // line includes that space.
            int outCopyStart = outIdx;
            if (spacePending) {
                outCopyStart = outIdx + 1;
                output[outIdx] = ' ';
            }
            text.getChars(cursor, wordEnd, output, outCopyStart);
            int chunkW = wordEnd - cursor;
            int lineEnd = chunkW + outCopyStart;

            int measured;
            // canFormat is true when the current line already holds '\f' markers, which must be
            // stripped before measuring.
            if (!canFormat && !isMultiByte) {
                measured = measureChars(output, lineStartIdx, lineEnd - lineStartIdx);
            } else {
                // measure the line without its '\f' style markers
                int flatLen = lineEnd - lineStartIdx;
                Settings sb = charBuffer;
                sb.length = 0;
                sb.ensureCapacity(flatLen);
                sb.length = flatLen;
                char[] flatTemp = sb.chars;
                int limit = flatLen + lineStartIdx;
                int s = 0;
                for (int i = lineStartIdx; i < limit; i++) {
                    char c = output[i];
                    if (c == '\f') {
                        i++;
                    } else {
                        flatTemp[s++] = c;
                    }
                }
                sb.ensureCapacity(s);
                sb.length = s;
                measured = measureChars(sb.chars, 0, s);
            }

            // When the line would overflow and already has text, a newline replaces the space and
            // the word is copied again after it. A word alone on its line is kept even when too
            // wide. It is recopied at outIdx, which drops any leading space.
            if (measured > maxLineWidth) {
                if (lineStartIdx != outIdx) {
                    int breakIdx = outIdx + 1;
                    output[outIdx] = '\n';
                    outIdx = breakIdx;
                    lineStartIdx = breakIdx;
                } else {
                    lineStartIdx = outIdx;
                }
                text.getChars(cursor, wordEnd, output, outIdx);
                outIdx += chunkW;
                canFormat = false;
            } else {
                // Otherwise the space and the word stay as copied.
                outIdx = lineEnd;
            }
            canFormat |= isMultiByte;
            cursor = wordEnd;
        }
        return new String(output, 0, outIdx);
    }
}
