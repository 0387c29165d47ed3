package app.ui;

import app.widget.TextLabel;
import app.widget.TextMeasurer;
import mojo.Rect2;

///
///  Shows one of its options. Any event it hears (the row it sits in forwards its taps) moves to
///  the next option, wrapping, and sends the new index as the event type.
///
public final class OptionSelector extends Widget {

    public TextMeasurer font;
    public TextLabel textCache;
    public boolean dirty = true;
    public int color = -1;
    public String[] options;
    /**
     * -1 until an option is chosen.
     */
    public int selectedIndex = -1;
    public String text = "";

    public final void setText(String text) {
        this.text = text;
        dirty = true;
    }

    @Override
    public void handleEvent(int eventType, Object data, Object source) {
        selectedIndex = (selectedIndex + 1) % options.length;
        setText(options[selectedIndex]);
        dispatchEvent(selectedIndex, null);
    }

    @Override
    public void paint(Rect2 out, int container_width, int container_height) {
        out.left = font.measureString(text);
        out.top = font.lineHeight();
    }

    @Override
    public void onRemoved() {
        if (textCache == null) {
            textCache = font.createRenderer();
            dirty = true;
        }
        if (dirty) {
            dirty = false;
            textCache.setText(0, text);
        }
        LayoutParams p = anchor;
        int w = width - p.marginLeft - p.marginRight;
        int h = height - p.marginTop - p.marginBottom;
        textCache.setIndex(color);
        textCache.moveTo(left + p.marginLeft + w / 2, top + instanceCount + p.marginTop + h / 2, 0x30);
    }
}
