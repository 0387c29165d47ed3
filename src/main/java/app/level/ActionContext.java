package app.level;

import math.Affine2;

import mojo.Base;

import game.entity.GameWorld;
import game.entity.GameWorld2;

// The parameters handed to a running action: its parent, target object,
// flags, transform and deadlines. Instances are pooled and shared by
// reference count.
public final class ActionContext extends Base {

    public static boolean sharedFlag;
    public static ActionContext pool;

    public ActionContext parent;
    public Object data;              // the object the action applies to
    public int flags;
    public int refCount;
    public ActionContext nextFree;
    public int state;
    public final Affine2 gameState = new Affine2();
    public int minFrame = Integer.MAX_VALUE;
    public int minTime = Integer.MAX_VALUE;

    // True once either the frame clock or the world position has reached this
    // context's deadline or its parent's.
    public final boolean isDue() {
        int tick = GameWorld.currentTick;
        // Integer.MAX_VALUE means no deadline, because the tick and the int-cast worldX can never
        // exceed it.
        if (tick < this.minFrame) {
            ActionContext parentContext = this.parent;
            // The parent is read without a null check, so it must be set whenever this context's
            // own frame deadline is still ahead.
            if (tick < parentContext.minFrame
                    && ((int) GameWorld2.worldX) < this.minTime
                    && ((int) GameWorld2.worldX) < parentContext.minTime) {
                return false;
            }
        }
        return true;
    }

    // Drop one reference; on the last one, clear the fields and return the
    // context to the pool.
    public final void release() {
        // Fields go back to their declared defaults, so a reused context starts fresh. gameState
        // is not reset here.
        if (--this.refCount <= 0) {
            this.parent = null;
            this.data = null;
            this.flags = 0;
            this.state = 0;
            this.minFrame = Integer.MAX_VALUE;
            this.minTime = Integer.MAX_VALUE;
            this.refCount = 0;
            // Pushed onto the head of the free list, so the most recently released context is
            // reused first.
            this.nextFree = pool;
            pool = this;
        }
    }
}
