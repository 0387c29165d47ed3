/*
 * Tests text measuring and label placement against FixedFont, a TextMeasurer with constant
 * metrics. PlacedText is a renderer that records where the label moves it instead of drawing.
 * wrapText is checked on word breaks, repeated spaces, overlong words and existing newlines, and
 * measureExtent on full, empty and last lines. A Label is checked on its measured size and on each
 * alignment.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import app.widget.TextLabel;
import app.widget.TextMeasurer;
import mojo.GameApp;
import mojo.Rect2;
import org.junit.Test;

public class TextLayoutTest {

    /** Every character 10 wide; lines 20 high with a gap of 4 below the last, empty lines 12. */
    public static final class FixedFont extends TextMeasurer {
        PlacedText last;

        @Override
        public int lineHeight() {
            return 20;
        }

        @Override
        public int lineGap() {
            return 4;
        }

        @Override
        public int emptyLineHeight() {
            return 12;
        }

        @Override
        public int measureChars(char[] chars, int start, int length) {
            return length * 10;
        }

        @Override
        public TextLabel createRenderer() {
            // The renderer is kept so the test can read the position the label gave it.
            return last = new PlacedText();
        }
    }

    /** Records where the label puts its text. */
    static final class PlacedText extends TextLabel {
        float x;
        float y;
        int anchorFlags;

        @Override
        public TextLabel layoutText(char[] chars, int length, int flags) {
            width = length * 10;
            height = 20;
            return this;
        }

        @Override
        public void moveTo(float x, float y, int anchor) {
            this.x = x;
            this.y = y;
            this.anchorFlags = anchor;
        }

        @Override
        public void commit() {
        }
    }

    @Test
    public void wrapBreaksBetweenWordsAndKeepsLongWordsWhole() {
        FixedFont font = new FixedFont();
        // At 10 per character, a word is 30 wide. Two words and a space need 70, which exceeds 55,
        // so each word gets its own line.
        assertEquals("aaa\nbbb\nccc", font.wrapText(55, "aaa bbb ccc"));
        // The double space collapses to one when wrapping, so "aaa bbb" fits the 70 limit exactly.
        assertEquals("aaa bbb\nccc", font.wrapText(70, "aaa  bbb ccc"));
        // abcdef is 60 wide, over the limit of 25, yet it stays whole on its own line.
        assertEquals("abcdef\ngh", font.wrapText(25, "abcdef gh"));
        assertEquals("ab\ncd", font.wrapText(100, "ab\ncd"));
    }

    @Test
    public void extentCountsFullEmptyAndLastLines() {
        FixedFont font = new FixedFont();
        Rect2 size = font.measureExtent("abc\n\nde".toCharArray(), 7);
        assertEquals(30, size.width);
        // The width is the longest line, abc at 30. The height is 20 for abc, 12 for the empty
        // line, and 20 - 4 = 16 for the last line.
        assertEquals(20 + 12 + 16, size.height);
    }

    @Test
    public void labelAlignsTextInsideItsMargins() {
        GameApp.sdkLevel = 1000;
        FixedFont font = new FixedFont();
        Label label = new Label();
        label.font = font;
        label.setText("hello");
        LayoutParams margins = new LayoutParams();
        margins.marginLeft = 5;
        margins.marginTop = 6;
        margins.marginRight = 7;
        margins.marginBottom = 8;
        label.anchor = margins;
        Rect2 size = new Rect2();
        Layout.measureChild(label, size, 500, 500);
        // 62 = 5 + 50 + 7: the five characters of hello plus the left and right margins.
        assertEquals(62, size.left);
        assertEquals(30, size.top);

        label.setBounds(100, 200, 100, 40);
        label.run();
        // Each onRemoved call here makes the label place its text again, which the test reads
        // after every alignment change.
        label.onRemoved();
        // Default alignment puts the text at the top-left inside the margins: 100 + 5 and 200 + 6.
        assertEquals(105, font.last.x, 0);
        assertEquals(206, font.last.y, 0);

        label.alignment = 0x10 | 0x20;
        label.onRemoved();
        // 150 and 220 are the middles of the bounds 100..200 and 200..240, and the flags are
        // passed on as the anchor.
        assertEquals(150, font.last.x, 0);
        assertEquals(220, font.last.y, 0);
        assertEquals(0x30, font.last.anchorFlags);

        label.alignment = 2 | 8;
        label.onRemoved();
        // 193 = 200 - 7 and 232 = 240 - 8 put the text at the right and bottom edges inside the
        // margins.
        assertEquals(193, font.last.x, 0);
        assertEquals(232, font.last.y, 0);
        assertEquals(10, font.last.anchorFlags);
    }
}
