/*
 * Checks that the LineRenderer a TextRenderer creates splits text into lines and styled spans and
 * sizes itself from the font. The text has the line ab, an empty line, and a line switching style
 * with \f1 and \f0. The test expects three spans and the width of the widest line. It also expects
 * a height built from lineHeight and paddedHeight.
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mojo.TextRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineRendererTest {

    @Test
    public void linesSplitIntoStyleSpansAndSizeTheLabel() {
        TextRenderer font = new TextRenderer();
        font.ascent = 20;
        font.topSide = 100;
        font.rightSide = 100;
        font.bottomSide = 4;
        font.advanceWidth = 150;
        LineRenderer label = (LineRenderer) font.createRenderer();
        label.styleIndices = new int[] {-1, 0xFFFF0000};

        label.setText(0, "ab\n\n\f1cd\f0e");
        int ab = font.measureChars("ab".toCharArray(), 0, 2);
        int cd = font.measureChars("cd".toCharArray(), 0, 2);
        int e = font.measureChars("e".toCharArray(), 0, 1);
        assertTrue(ab > 0);
        assertEquals(3, font.lineSpanCount);
        // The empty line has no spans; the last line is "cd" in style 1, then "e" in style 0.
        assertEquals(0, font.lineSpans[7]);
        assertEquals(2, font.lineSpans[11]);
        assertEquals(1, font.glyphSpans[7]);
        assertEquals(0, font.glyphSpans[11]);
        // The last line's width is the sum of its spans, cd + e, and the label takes the wider of
        // that and ab.
        assertEquals(Math.max(ab, cd + e), label.width);
        assertEquals(2 * font.lineHeight + font.paddedHeight - 4, label.height);
    }
}
