package app.widget;

import mojo.Sprite;

/**
 * Sprite showing laid-out text. setText and setChars lay the text out again; the sprite's width
 * and height then hold its size, and the sprite's colour tints it.
 */
public abstract class TextLabel extends Sprite {
    public TextMeasurer measurer;
    /**
     * Colours of the styles that "\f" followed by a digit selects; entry 0 is used from the start.
     * null draws everything in one style and shows the markers' digits as text.
     */
    public int[] styleIndices;
    /**
     * Bounds of the drawn text and the baseline of its first line, from the last layout.
     */
    public float minX;
    public float minY;
    public float maxX;
    public float maxY;
    public float baseline;

    /**
     * Flags 16 and 2 centre or right-align the lines of multi-line text against the widest one.
     */
    public final TextLabel setText(int flags, String text) {
        return layoutText(text.toCharArray(), text.length(), flags);
    }

    public final TextLabel setChars(char[] chars, int length, int flags) {
        return layoutText(chars, length, flags);
    }

    public abstract TextLabel layoutText(char[] chars, int length, int flags);
}
