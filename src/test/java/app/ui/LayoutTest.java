/*
 * Checks the widget layouts with fixed-size boxes: BoxLayout columns and rows, GridLayout spans
 * and the root container's corner placement. Each Box reports 40 by 30 as its own size from paint,
 * which measures here. Every expected bound follows from that size and the params' modes, margins
 * and spacing.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import mojo.Rect2;
import org.junit.Test;

public class LayoutTest {

    /** Own size 40 by 30 plus margins. */
    static final class Box extends Widget {
        Box(LayoutParams params) {
            anchor = params;
        }

        @Override
        public void paint(Rect2 out, int w, int h) {
            out.left = 40;
            out.top = 30;
        }
    }

    /**
     * The horizontal mode comes through of, and the height mode and height are set afterwards; the
     * column test shows what each mode value does.
     */
    static LayoutParams params(int hMode, int heightMode, int height) {
        LayoutParams p = LayoutParams.of(hMode, 0);
        p.heightMode = heightMode;
        p.height = height;
        return p;
    }

    static void assertBounds(Widget w, int x, int y, int width, int height) {
        assertEquals("left", x, w.left);
        assertEquals("top", y, w.top);
        assertEquals("width", width, w.width);
        assertEquals("height", height, w.height);
    }

    @Test
    public void columnSplitsHeightByFixedPercentAndWeightInsideMargins() {
        Container column = new Container();
        column.layout = new BoxLayout(10, 2);
        LayoutParams own = new LayoutParams();
        own.marginLeft = 10;
        own.marginTop = 20;
        own.marginRight = 30;
        own.marginBottom = 40;
        column.anchor = own;
        Box fixed = new Box(params(5, 0, 50));
        Box percent = new Box(params(2, 1, 20));
        Box light = new Box(params(0, 2, 1));
        Box heavy = new Box(params(1, 2, 3));
        column.add(fixed);
        column.add(percent);
        column.add(light);
        column.add(heavy);
        column.setBounds(0, 0, 200, 500);
        // Inner area 160 x 440 at (10, 20); three gaps of 10 leave 410.
        assertBounds(fixed, 10, 20, 160, 50);
        // Height 82 is 20 percent of the 410 left after the gaps. The fixed child took 50, which
        // leaves 278 for weights 1 and 3, split as the expected 69 and 208. Each top is the
        // previous bottom plus the gap, e.g. 80 = 20 + 50 + 10.
        assertBounds(percent, 130, 80, 40, 82);
        // Across, the 40-wide boxes sit by mode: 5 stretches to 160, 2 sits right at 130 = 10 +
        // 160 - 40, 0 is centred at 70 = 10 + (160 - 40) / 2, and 1 sits left at 10.
        assertBounds(light, 70, 172, 40, 69);
        assertBounds(heavy, 10, 251, 40, 208);
    }

    @Test
    public void rowMeasureAddsChildMarginsAndSpacing() {
        Container row = new Container();
        row.layout = new BoxLayout(8, 1);
        LayoutParams padded = new LayoutParams();
        padded.marginLeft = 5;
        padded.marginRight = 5;
        padded.marginTop = 2;
        padded.marginBottom = 2;
        row.add(new Box(padded));
        row.add(new Box(new LayoutParams()));
        Rect2 out = new Rect2();
        row.paint(out, 1000, 1000);
        // Width 98 = 40 + 5 + 5 for the padded box, plus spacing 8, plus 40; height is the taller
        // child, 30 + 2 + 2 = 34.
        assertEquals(98, out.left);
        assertEquals(34, out.top);
    }

    @Test
    public void gridRowSharesWidthBySpan() {
        Container panel = new Container();
        panel.layout = new GridLayout(16, 1);
        LayoutParams one = new LayoutParams();
        one.horizontalMode = 5;
        LayoutParams two = LayoutParams.of(5, 0);
        two.span = 2;
        Box label = new Box(one);
        Box value = new Box(two);
        panel.add(label);
        panel.add(value);
        Rect2 out = new Rect2();
        panel.paint(out, 300, 1000);
        assertEquals(30, out.top);
        panel.setBounds(0, 0, 300, 30);
        // The gap of 16 leaves 284 for three span units, and the expected widths 94 and 189 are
        // about one and two thirds of it; the value starts at 94 + 16 = 110.
        assertBounds(label, 0, 0, 94, 30);
        assertBounds(value, 110, 0, 189, 30);
    }

    @Test
    public void rootPlacesChildrenInCornersByModes() {
        Container2 root = new Container2();
        LayoutParams corner = LayoutParams.of(2, 4);
        corner.marginTop = 40;
        corner.marginLeft = 10;
        corner.marginBottom = 10;
        corner.marginRight = 80;
        Box bottomRight = new Box(corner);
        Box fill = new Box(LayoutParams.DEFAULT);
        root.add(fill);
        root.add(bottomRight);
        root.setBounds(0, 0, 800, 600);
        assertBounds(fill, 0, 0, 800, 600);
        // The box's margins count in its bounds: 130 = 10 + 40 + 80 wide and 80 = 40 + 30 + 10
        // high. Its right and bottom edges meet the root's 800 by 600 edges, at 670 = 800 - 130
        // and 520 = 600 - 80.
        assertBounds(bottomRight, 670, 520, 130, 80);
    }
}
