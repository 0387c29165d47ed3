/*
 * Places an actor whose motion comes from a StateSnapshot behaviour taken from the pool. onAttach
 * must run first: it sets state by whether the owner is a PlayerShip, sets speedScale from mode,
 * positions the sprite from the transform and configures the behaviour. onAdded then moves with
 * physics, syncs the sprite and removes the spawner once the behaviour stops moving, and stop
 * releases the behaviour.
 */
package game.entity;

import app.render.Sprite;
import app.level.SpriteEffect;
import math.Affine2;
import mojo.ByteReader;
import mojo.PoolNode;

public final class Spawner extends Actor {
    public byte mode;

    public short behaviourId;

    public StateSnapshot behaviour;
    public Spawner() {
    }

    @Override
    final public void onRemove() {
        StateSnapshot behaviour = this.behaviour;
        int drawFlags = behaviour.animator.drawFlags;
        // Copies the animator's draw flags onto the movement sprite before updating and switching
        // the behaviour to cruise.
        behaviour.movement.drawFlags = drawFlags;
        behaviour.updateMotion();
        this.behaviour.enterCruise();
    }

    @Override
    final public void onAdded() {
        moveWithPhysics(GameWorld2.screenScale[state]);

        float x = positionX;
        float y = positionY;

        Sprite sprite = this.sprite;
        sprite.x = x;
        sprite.y = y;

        behaviour.updateMotion();
        if(!behaviour.isMoving()) {
            GameWorld2.instance.removeSprite(this);
        }
    }

    @Override
    public final void append(PoolNode node) {
        Spawner other = (Spawner)node;
        mode = other.mode;
        behaviourId = other.behaviourId;

        copyActorFrom(other);
    }

    @Override
    public final void onAttach(Object owner, SpriteEffect effect, Affine2 transform) {
        super.onAttach(owner, effect, transform);
        state = (byte) (owner instanceof PlayerShip ? 1 : 0);
        setHidden(false);
        speedScale = this.mode;
        sprite.decompose(transform);
        int id = behaviourId;
        // behaviourId indexes PoolNode.pool, and that entry's requireChild supplies this spawner's
        // own behaviour instance.
        behaviour = (StateSnapshot)PoolNode.pool[id].requireChild();
        Actor ownerActor = (Actor) owner;
        behaviour.configure(ownerActor, this, this.sprite, 0, 0, 0, 1, 0);
    }

    @Override
    public final PoolNode requireChild() {
        PoolNode copy = acquire();
        copy.append(this);
        return copy;
    }

    @Override
    public final PoolNode newInstance() {
        return new Spawner();
    }

    @Override
    public final void readFrom(ByteReader sb) {
        int bits = sb.readBits(1);
        // Keeps only the low bit of the single bit read, so mode is 0 or 1.
        int modeBit = 1 & bits << 1 >> 1;
        mode = (byte)modeBit;

        //behaviourId
        int behaviourId = sb.readShort();
        this.behaviourId = (short)behaviourId;
    }

    @Override
    public final void stop() {
        behaviour.release();
    }

    @Override
    public final void onTick() {

    }
}
