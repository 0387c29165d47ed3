package app.game;

import app.render.AnimationPlayer;

/**
 * The figure standing on the campaign map. It is drawn centred at (scaleX, scaleY); y is the
 * index of the level it stands at, -1 before the first selection.
 */
public final class PathWalker {
    public int scaleX;
    public int scaleY;
    public int y = -1;
    public final AnimationPlayer paint = new AnimationPlayer();

    public final void advance(int delta) {
        this.paint.advance(delta);
    }

    public final void draw() {
        AnimationPlayer sprite = this.paint;
        sprite.x = this.scaleX;
        sprite.y = this.scaleY;
        sprite.activate();
    }
}
