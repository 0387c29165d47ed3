/*
 * Plain holder for a width, a position, scale and offset pairs, and its own AnimationPlayer.
 */
package app.game;

import app.render.AnimationPlayer;

public final class LayoutParams {
    public final AnimationPlayer paint = new AnimationPlayer();
    public int width;
    public int x;
    public int y;
    public float scaleX;
    public float scaleY;
    public float offsetX;
    public float offsetY;
}
