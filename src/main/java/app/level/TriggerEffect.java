package app.level;

import mojo.ByteReader;

import game.entity.Actor;
import game.entity.GameObject;
import game.entity.GameWorld2;
import math.Affine2;
import util.MathUtil;

/**
 * A {@link PooledAction} that collects every live {@link Actor} whose
 * {@link Actor#seed} equals {@link #ownerId} and passes the action on to each of them.
 */
public final class TriggerEffect extends PooledAction {

    /** Hash of the id read from the level data. */
    public long ownerId;

    public String tag;

    @Override
    public final void readFrom(ByteReader s) {
        // The id is stored as a hash so that it compares directly with Actor.seed.
        ownerId = MathUtil.hash(s.readAsciiString());
        tag = s.readAsciiString();
    }

    @Override
    public final void apply(Object weapon, Affine2 xform) {
        long bossId = this.ownerId;
        // All matches are gathered before any canInteract call, so the walk over live objects ends
        // before any actor is acted on.
        PooledAction.sharedPool.d();
        GameObject obj = GameWorld2.instance.collectLive();
        while (obj != null) {
            if (obj instanceof Actor) {
                Actor actor = (Actor) obj;
                // Only alive actors are taken.
                if (bossId == actor.seed && actor.isAlive()) {
                    PooledAction.sharedPool.a(actor);
                }
            }
            obj = obj.linkA;
        }
        com.android.billingclient.api.y_2 list = PooledAction.sharedPool;
        int i = 0;
        int count = list.a;
        while (i < count) {
            Actor actor = (Actor) list.g(i);
            actor.canInteract(weapon, xform, this);
            i++;
        }
    }
}
