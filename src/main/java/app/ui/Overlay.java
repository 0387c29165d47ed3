package app.ui;

import app.widget.TextLabel;
import app.widget.TextMeasurer;
import mojo.Clipping;
import mojo.GameApp;

///
///  Full-screen message drawn over the screen it covers; a tap or the fire key reports it to
///  the listeners.
///
public final class Overlay extends Container2 {

    public final TextMeasurer measurer;
    public TextLabel renderer;
    public String wrappedText;
    /**
     * The screen shown under the message, and the one to return to.
     */
    public Container2 target;

    public Overlay(TextMeasurer measurer) {
        this.measurer = measurer;
        setEnabled(true);
    }

    @Override
    public void onRemoved() {
        if (target != null) {
            target.onRemoved();
        }
        Clipping.draw(0xC0000000, 0, 0, GameApp.width, GameApp.height);
        if (renderer != null) {
            renderer.moveTo(GameApp.width / 2, GameApp.height / 2, 0x30);
        }
    }

    @Override
    public void onPointerPressed(int x, int y) {
        pressed = true;
    }

    @Override
    public void onPointerDragged(int x, int y) {
    }

    @Override
    public void onPointerReleased(int x, int y) {
        if (consumePress()) {
            dispatchEvent(eventType, null);
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        if (keyCode == 13) {
            dispatchEvent(eventType, null);
        }
    }

    @Override
    public boolean isCaptured() {
        return pressed;
    }
}
