package app.level;

import mojo.EventDispatcher;

import game.entity.Actor;
import game.entity.GameWorld;
import game.entity.GameWorld2;
import game.entity.ScheduledEvent;
import game.entity.SpriteGroup;

/**
 * A pooled {@link mojo.EventDispatcher} that keeps re-checking an {@link Instruction}
 * on a copy of its action context. Each dispatch drains {@link #budget}; when it runs
 * out, the owner's {@code check} is asked again, and the slot is released once that
 * returns a negative value.
 */
public final class TimedEvent extends EventDispatcher {

    /** The instruction checked when the budget runs out. */
    public Instruction owner;

    /** Time left until the next check. */
    public int budget;

    /** Number of checks done since {@link #init}. */
    public int counter;

    /** The context's data when it is an {@link Actor}; the slot is dropped once it is done. */
    public Actor target;

    /** Copy of the source action context. */
    public final ActionContext state = new ActionContext();

    /** Frame from which checks are forced. */
    public int maxAge = Integer.MAX_VALUE;

    /** World position from which checks are forced. */
    public int limit = Integer.MAX_VALUE;

    /** Factor for the per-dispatch camera step applied to the copied context. */
    public float speed;

    /** The source context's parent, kept referenced while this slot is in use. */
    public ActionContext parent;

    public TimedEvent nextFree;
    public static TimedEvent pooledHead;

    /** Takes a slot from the free list, or creates one. */
    public static TimedEvent obtain() {
        TimedEvent r;
        TimedEvent head = pooledHead;
        if (head != null) {
            pooledHead = head.nextFree;
            // The slot is unlinked so that a reused slot holds no free-list link.
            head.nextFree = null;
            r = head;
        } else {
            r = new TimedEvent();
        }
        return r;
    }

    @Override
    public final void discardEvent(int eventTag, Object eventData) {
        release();
    }

    @Override
    public final void dispatchEvent(int eventTag, Object eventData) {
        budget -= GameWorld.scrollTick;
        ActionContext ctx = state;
        // A speed of 0 keeps the copied position fixed, and a speed of 1 moves it by the full
        // camera step on each dispatch.
        ctx.gameState.tx += GameWorld2.cameraStepX * speed;
        if (target == null || !target.isDone()) {
            if (!ActionContext.sharedFlag) {
                if (budget <= 0) {
                    // Past the maxAge frame or the limit position, the owner is checked with
                    // timedOut true.
                    boolean force = GameWorld.currentTick >= maxAge || GameWorld2.worldX >= limit;
                    // counter starts at 0 in init, so the first check receives 1.
                    int next = owner.check(ctx, force, ++counter);
                    if (next >= 0) {
                        // The result is added to a budget that may be negative, so any overshoot
                        // carries into the next wait.
                        budget += next;
                    } else {
                        release();
                        return;
                    }
                }
            } else {
                release();
                return;
            }
            GameWorld2 eventTarget = GameWorld2.instance;
            // Each dispatch queues the slot again for the next one. Every path that does not
            // re-queue releases the slot.
            ScheduledEvent recycledEntry = ScheduledEvent.freeList;
            if (recycledEntry != null) {
                ScheduledEvent.freeList = recycledEntry.nextFree;
                recycledEntry.nextFree = null;
            } else {
                recycledEntry = new ScheduledEvent();
            }
            recycledEntry.eventId = 0;
            recycledEntry.data = null;
            recycledEntry.target = this;
            recycledEntry.chain = eventTarget.deferredEvents;
            eventTarget.deferredEvents = recycledEntry;
        } else {
            release();
        }
    }

    /** Releases the parent context and returns the slot to the pool. */
    public final void release() {
        if (parent != null) {
            // This pairs with the refCount increment in init.
            parent.release();
        }
        // These are cleared so a pooled slot holds no owner, parent or data. target is reset in
        // init instead.
        owner = null;
        parent = null;
        state.data = null;
        nextFree = pooledHead;
        pooledHead = this;
    }

    /**
     * Arms the slot: stores the owner and limits, captures the {@link #speed}, copies
     * {@code ctx} and queues the slot with the world.
     */
    public void init(ActionContext ctx, Instruction owner, int commandIndex, int budget, int maxAge, int limit) {
        this.owner = owner;
        this.budget = budget;
        this.counter = 0;
        this.maxAge = maxAge;
        this.limit = limit;
        Object rootSource = ctx.data;
        float spawnSpeed;
        // Mode 1 gives the full camera step, mode 2 gives the SpriteGroup's spacing, and anything
        // else gives 0, matching SpriteEffect's blend mapping.
        if (commandIndex == 1) {
            spawnSpeed = 1.0F;
        } else if (commandIndex == 2 && (rootSource instanceof SpriteGroup)) {
            spawnSpeed = ((SpriteGroup) rootSource).spacing;
        } else {
            spawnSpeed = 0.0F;
        }
        speed = spawnSpeed;

        // Keep the source's parent context alive until this slot is released.
        ActionContext sourceCtx = ctx.parent;
        // ctx.parent must be non-null here.
        sourceCtx.refCount++;
        parent = sourceCtx;

        // Field copy from the source context.
        ActionContext copy = state;
        copy.data = ctx.data;
        copy.state = ctx.state;
        copy.flags = ctx.flags;
        copy.gameState.set(ctx.gameState);
        copy.minFrame = ctx.minFrame;
        copy.minTime = ctx.minTime;
        // The copy shares the source's parent, which the reference taken above keeps alive.
        copy.parent = parent;

        target = null;
        Object srcData = copy.data;
        if (srcData instanceof Actor) {
            target = (Actor) srcData;
        }

        // The slot is queued the same way each dispatch re-queues it.
        GameWorld2 wc = GameWorld2.instance;
        ScheduledEvent sp = ScheduledEvent.freeList;
        if (sp != null) {
            ScheduledEvent.freeList = sp.nextFree;
            sp.nextFree = null;
        } else {
            sp = new ScheduledEvent();
        }
        sp.eventId = 0;
        sp.data = null;
        sp.target = this;
        sp.chain = wc.deferredEvents;
        wc.deferredEvents = sp;
    }
}
