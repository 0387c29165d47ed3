/*
 * Lays out and draws a result overlay, and turns late input into event 2. screenChanged resizes
 * the widget to the view and, once message is set, calls layoutBoard, which sizes the tilemap to
 * whole cells, centers it and places the label camera. onRemoved reads offsetX, offsetY,
 * boardWidth and boardHeight from that layout, so layoutBoard must run before drawing. Both
 * release handlers share the openTick gate.
 */
package game.entity;

import app.game.TextureBuilder;
import app.game2.GameUtils;
import app.ui.Widget;
import app.widget.TextLabel;
import math.Affine2;
import mojo.Sprite;
import mojo.GameApp;

/**
 * Full-screen overlay: a tiled background, a centered tile and a text label
 * fade in over 480 ticks. A key or pointer release after 360 ticks
 * dispatches event 2.
 */
public final class ResultScreen extends Widget {
    public int colorFrom, colorTo, colorId;

    public String message;
    public TextLabel label;
    public TextureBuilder tilemap;
    public int openTick, animStartTick, offsetX, offsetY, boardWidth, boardHeight;
    public boolean paused;
    public final Affine2 camera = new Affine2();

    @Override public final void screenChanged() {
        setBounds(0, 0, GameApp.width, GameApp.height);
        if (message != null) layoutBoard();
    }

    /** Rebuild the full-screen background tileset sized to the current view. */
    public final void layoutBoard() {
        int w = GameApp.width, h = GameApp.height;
        TextureBuilder board = tilemap;
        int cx = board.cell, cy = cx;
        // Cell counts round up so the board covers the whole screen: w=100 with cell=16 gives
        // tx=7, boardWidth=112 and offsetX=-6.
        int tx = (w + cx - 1) / cx, ty = (h + cy - 1) / cy;
        boardWidth  = tx * cx;
        boardHeight = cy * ty;
        offsetX     = (w - boardWidth)  / 2;
        offsetY     = (h - boardHeight) / 2;
        board.rebuild(boardWidth, boardHeight, 0x1F);
        // Label drawn at 2x, centered on the screen.
        camera.setScale(2.0F, 2.0F);
        // w/2 is integer division, and subtracting the unscaled width centers a label that is
        // scaled by 2.
        float fx = w / 2 - label.getWidth() * 1.0F;
        float fy = h / 2 - 1.0F * label.getHeight();
        camera.tx = fx;
        camera.ty = fy;
    }

    @Override public final void onUpdate() {}

    @Override public final void onRemoved() {
        // Age since animStartTick is capped at 480, so both alphas stop changing once the fade
        // ends.
        int age = Math.min(GameApp.sdkLevel - animStartTick, 480), alpha;
        alpha = androidx.activity.f_2.b(age, 128, 480, 0);
        TextureBuilder board = tilemap;
        board.color = Sprite.withAlpha(colorFrom, alpha, 1);
        board.drawAt(offsetX, offsetY);

        // Board center in screen space, where the tile and the label are both placed.
        int cx = (boardWidth / 2) + offsetX;
        int cy = (boardHeight / 2) + offsetY;
        alpha = androidx.activity.f_2.b(age, 255, 480, 0);
        int pointAlpha = Sprite.grayToArgb(alpha);
        float fx = cx;
        float fy = cy;
        GameUtils.drawTile(GameWorld.currentTick, colorId, pointAlpha, GameUtils.translateScratch(fx, fy));
        int textColor = Sprite.withAlpha(colorTo, alpha, 0);
        label.setIndex(textColor);
        label.moveTo(fx, fy, 0x30);
    }

    @Override
    public final void onPointerPressed(int x, int y) { }

    @Override
    public final void onPointerReleased(int x, int y) {
        // With openTick=1000, a release at tick 1359 is ignored and one at tick 1360 dispatches.
        if (GameApp.sdkLevel < openTick + 360) return;
        dispatchEvent(2, null);
    }

    @Override public final void keyPressed (int keyCode) {}
    @Override public final void keyReleased(int keyCode) {
        if (GameApp.sdkLevel < openTick + 360) return;
        // Only the listed key codes dispatch, and any other code falls through and is ignored.
        switch (keyCode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 12:
            case 13:
            case 44:
                dispatchEvent(2, null);
                break;
        }
    }
}
