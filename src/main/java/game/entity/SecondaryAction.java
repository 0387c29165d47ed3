package game.entity;

import mojo.ByteReader;
import mojo.PoolNode;

/**
 * Timed companion of a skill: placed at its owner, it waits startDelay ticks, runs for duration
 * ticks and then leaves the world; the skill stays active while it is busy.
 */
public final class SecondaryAction extends GameObject {
    public static final SecondaryAction PROTOTYPE = new SecondaryAction();
    public PlayerShip owner;
    public int startDelay;
    public int duration;
    public int elapsed;
    public float x;
    public float y;

    public final void spawnAt(PlayerShip owner, float x, float y) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.elapsed = 0;
    }

    public final boolean isBusy() {
        return this.elapsed < this.startDelay + this.duration;
    }

    @Override
    public void onAdded() {
        this.elapsed += GameWorld.scrollTick;
        if (this.owner != null) {
            this.x = this.owner.positionX;
            this.y = this.owner.positionY;
        }
        if (!this.isBusy()) {
            GameWorld2.instance.removeSprite(this);
        }
    }

    @Override
    public PoolNode newInstance() {
        return new SecondaryAction();
    }

    @Override
    public PoolNode requireChild() {
        PoolNode child = PROTOTYPE.acquire();
        child.append(this);
        return child;
    }

    @Override
    public void append(PoolNode source) {
        SecondaryAction other = (SecondaryAction) source;
        this.startDelay = other.startDelay;
        this.duration = other.duration;
    }

    // Both times are stored in 30ths of a second.
    @Override
    public void readFrom(ByteReader reader) {
        this.startDelay = reader.readShort() * 720 / 30;
        this.duration = reader.readShort() * 720 / 30;
    }
}
