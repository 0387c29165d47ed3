/*
 * Extends the vehicle record with three short ids that default to -1, read after the vehicle's own
 * data and carried along whenever one pooled instance is copied into another.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PoolNode;

/** Vehicle 变体，额外读取三个 id（缺省 -1）。 */
public final class BonusState extends Vehicle {
    public short bonusA = -1, bonusB = -1, bonusC = -1;

    @Override public final PoolNode newInstance() { return new BonusState(); }

    @Override public final void append(PoolNode g) {
        BonusState o = (BonusState) g;
        bonusA = o.bonusA;
        bonusB = o.bonusB;
        bonusC = o.bonusC;
        copyFrom(o);
    }

    /**
     * Takes a node from acquire and fills it through append, so the returned child carries the
     * three ids plus everything the parent copyFrom copies.
     */
    @Override public final PoolNode requireChild() {
        PoolNode c = acquire();
        c.append(this);
        return c;
    }

    @Override public final void readFrom(ByteReader br) {
        super.readFrom(br);
        bonusA = (short) br.readShort();
        bonusB = (short) br.readShort();
        bonusC = (short) br.readShort();
    }
}
