package app.ui;

import mojo.Rect2;
import mojo.SpriteQuad;

///
///  Horizontal value slider. A press or drag moves the thumb under the pointer and keys 11 and 12
///  step it down and up; each change sends the new value as the event type.
///
public final class Slider extends Widget {

    public int value;
    public int minValue;
    public int maxValue = 100;
    public int step = 1;
    /**
     * Width of the thumb in pixels; the thumb travels over the width less this.
     */
    public int thumbWidth;
    public SpriteQuad trackImage;
    public SpriteQuad thumbImage;

    public Slider() {
        setEnabled(true);
    }

    /**
     * Clamped to minValue..maxValue. The event is sent only when the value changes.
     */
    public final void setValue(int newValue) {
        newValue = Math.max(minValue, Math.min(maxValue, newValue));
        if (newValue != value) {
            value = newValue;
            dispatchEvent(newValue, null);
        }
    }

    public final void setFromPointer(int x) {
        int travel = width - thumbWidth;
        if (travel <= 0) {
            return;
        }
        int offset = x - left - thumbWidth / 2;
        setValue(minValue + Math.round((float) offset * (maxValue - minValue) / travel));
    }

    @Override
    public boolean testFlag(int flagIndex) {
        return flagIndex == 11 || flagIndex == 12 || super.testFlag(flagIndex);
    }

    @Override
    public void keyPressed(int keyCode) {
        if (keyCode == 11) {
            setValue(value - step);
        } else if (keyCode == 12) {
            setValue(value + step);
        }
    }

    @Override
    public void paint(Rect2 out, int container_width, int container_height) {
        out.left = container_width;
        out.top = Math.max(trackImage.height, thumbImage.height);
    }

    @Override
    public void onRemoved() {
        int y = top + instanceCount + height / 2;
        int trackEnd = left + width;
        for (int x = left; x < trackEnd; x += Math.max(1, trackImage.width)) {
            trackImage.moveTo(x, y, 0x20);
        }
        int range = maxValue - minValue;
        int thumbX = left + thumbWidth / 2;
        if (range != 0) {
            thumbX += (value - minValue) * (width - thumbWidth) / range;
        }
        thumbImage.moveTo(thumbX, y, 0x30);
    }

    @Override
    public void onPointerPressed(int x, int y) {
        pressed = true;
        setFromPointer(x);
    }

    @Override
    public void onPointerDragged(int x, int y) {
        if (pressed) {
            setFromPointer(x);
        }
    }

    @Override
    public void onPointerReleased(int x, int y) {
        pressed = false;
    }
}
