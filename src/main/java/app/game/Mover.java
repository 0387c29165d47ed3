/*
 * Moves a sprite in a straight line at velocity per 720 dt units, within 0 to maxX and 0 to maxY;
 * next links movers.
 */
package app.game;

import app.render.AnimationPlayer;

public final class Mover {
    public static Mover instance;

    public float posX;
    public float posY;
    public float velX;
    public float velY;
    public int maxX;
    public int maxY;
    public final AnimationPlayer sprite = new AnimationPlayer();
    public Mover next;

    public final boolean step(int dt) {
        float factor = dt / 720.0F;
        applyVelocity:
        {
            float x = posX + velX * factor;
            float y = posY;
            posX = x;
            posY = y += velY * factor;
            // Leaving the bounds returns false with the new position already stored and the sprite
            // not advanced.
            if (x < 0 || x > maxX || y < 0 || y > maxY) {
                return false;
            }
        }
        AnimationPlayer sprite = this.sprite;
        sprite.x = posX;
        sprite.y = posY;
        sprite.advance(dt);
        return true;
    }
}
