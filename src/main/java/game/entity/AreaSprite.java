/*
 * Applies an area hit centred on a target point. onTarget records the origin, the target and a
 * colour index, and drawOverlay then walks a batch of actors and calls tryHit on those whose
 * cached shape touches a circle of the given radius around that origin. fadeMode selects one of
 * two passes: a filtered pass that can also call onHit, or a plain pass over every idle actor.
 * append copies mirrored and subStyle from a pooled source, and readFrom loads them after the
 * tween data.
 */
package game.entity;

import com.android.billingclient.api.y_2;
import math.Path;
import mojo.ByteReader;
import mojo.PoolNode;

public final class AreaSprite extends TweenActor {
    public static final AreaSprite DEFAULT = new AreaSprite();

    public boolean mirrored;
    public RecordBlock subStyle;

    @Override
    public void drawOverlay(y_2 actors, float radius, int rangeSq) {
        if (fadeMode == 1) {
            for (int i = 0, size = actors.a; i < size; i += 1) {
                Actor object = (Actor) actors.g(i);

                // Only idle, unpaused actors whose Unit depth has bit 2 set and whose collision
                // layer is not 13 are considered in this pass.
                if (object.isIdle() && !object.isPaused() && (((Unit) object).depth & 2) != 0 && object.collisionLayer != 13) {
                    Path path = object.getCachedShape();
                    // Because && binds tighter than ||, an actor with an empty path is accepted
                    // without the circle or layer test. Any other actor must touch the circle and
                    // either be on layer 10 or 11 (mask 0xc00) or pass collidesWith.
                    if (path.verbCount <= 0 || Path.intersectsCircle(path, originX, originY, radius)
                            && ((1 << object.collisionLayer & 0xc00) != 0 || object.collidesWith(-200, 0, -200, 0))) {
                        float x = object.positionX - originX;
                        float y = object.positionY - originY;
                        object.tryHit(target, x, y, subStyle, 1f, 1f);
                        if (object.isFinished()) {
                            object.onHit(target, rangeSq);
                        }
                    }
                }
            }
            return;
        }
        for (int i = 0, size = actors.a; i < size; i += 1) {
            Actor object = (Actor) actors.g(i);
            if (object.isIdle()) {
                Path path = object.getCachedShape();
                if (path.verbCount <= 0 || Path.intersectsCircle(path, originX, originY, radius)) {
                    float x = object.positionX - originX;
                    float y = object.positionY - originY;
                    object.tryHit(target, x, y, subStyle, 1f, 1f);
                }
            }
        }
    }

    @Override
    public void onTarget(Actor target, float targetX, float targetY) {
        // The colour index is 288 when mirrored and 32 otherwise, with 0x80 added in fade mode, so
        // a mirrored area in fade mode gets 416.
        colorIndex = mirrored ? 288 : 32;
        if (fadeMode == 1) {
            colorIndex |= 0x80;
        }
        originX = targetX;
        originY = targetY;
        this.target = target;
        spriteBuffer.d();
    }

    @Override
    public void append(PoolNode node) {
        final AreaSprite other = (AreaSprite) node;
        mirrored = other.mirrored;
        subStyle = other.subStyle;
        copyTweenFrom(other);
    }

    @Override
    public PoolNode requireChild() {
        return PoolNode.obtainFrom(DEFAULT, this);
    }

    @Override
    public PoolNode newInstance() {
        return new AreaSprite();
    }

    @Override
    public void readFrom(ByteReader input) {
        super.readFrom(input);
        int flags = input.readBits(1) << 1 >> 1;
        mirrored = (flags & 1) != 0;
        subStyle = new RecordBlock();
        subStyle.readFrom(input);
    }
}
