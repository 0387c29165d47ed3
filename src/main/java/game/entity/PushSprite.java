/*
 * Pushes actors away from a centre point. onTarget sets the origin and target and calls
 * spriteBuffer.d, and drawOverlay then passes a direction from the origin to onPush for each actor
 * in the batch whose cached shape touches the circle. append copies the seven attack values, and
 * readFrom reads them as consecutive shorts in field order.
 */
package game.entity;

import com.android.billingclient.api.y_2;
import math.Path;
import mojo.ByteReader;
import mojo.PoolNode;

public final class PushSprite extends TweenActor {
    public static final PushSprite DEFAULT = new PushSprite();

    public int attackDamage;
    public int attackRange;
    public int attackDelay;
    public int attackCooldown;
    public int attackFrames;
    public int attackHits;
    public int attackSpeed;

    @Override
    public void drawOverlay(y_2 actors, float radius, int speed) {
        for (int i = 0, size = actors.a; i < size; i += 1) {
            Actor actor = (Actor) actors.g(i);
            y_2 buffer = spriteBuffer;
            // Actors for which spriteBuffer.e returns true, or whose shape misses the circle, are
            // skipped; the others are passed to spriteBuffer.a before being pushed.
            if (buffer.e(actor) || !Path.intersectsCircle(actor.getCachedShape(), originX, originY, radius)) {
                continue;
            }
            buffer.a(actor);
            float dx = actor.positionX - originX;
            float dy = actor.positionY - originY;
            float mag = (float) Math.sqrt(dy * dy + dx * dx);
            // The offset is normalised to unit length, so (3, 4) becomes (0.6, 0.8). At a distance
            // of 0.01 or less it is passed unscaled, which avoids dividing by nearly zero.
            if (mag > 0.01f) {
                dx /= mag;
                dy /= mag;
            }
            actor.onPush(this, dx, dy);
        }
    }

    @Override
    public void onTarget(Actor target, float targetX, float targetY) {
        colorIndex = 96;
        originX = targetX;
        originY = targetY;
        this.target = target;
        spriteBuffer.d();
    }

    @Override
    public void append(PoolNode node) {
        final PushSprite other = (PushSprite) node;
        attackDamage = other.attackDamage;
        attackRange = other.attackRange;
        attackDelay = other.attackDelay;
        attackCooldown = other.attackCooldown;
        attackFrames = other.attackFrames;
        attackHits = other.attackHits;
        attackSpeed = other.attackSpeed;
        copyTweenFrom(other);
    }

    @Override
    public PoolNode requireChild() {
        return PoolNode.obtainFrom(DEFAULT, this);
    }

    @Override
    public PoolNode newInstance() {
        return new PushSprite();
    }

    @Override
    public void readFrom(ByteReader input) {
        super.readFrom(input);
        attackDamage = input.readShort();
        attackRange = input.readShort();
        attackDelay = input.readShort();
        attackCooldown = input.readShort();
        attackFrames = input.readShort();
        attackHits = input.readShort();
        attackSpeed = input.readShort();
    }
}
