/*
 * Turns one stored bit position into a mask and ORs it into the world's perk mask when applied.
 */
package app.level;

import math.Affine2;

import mojo.ByteReader;

import game.entity.GameWorld2;

// Sets a flag bit on the world.
public final class FlagAction extends Instruction {

    public int mask;

    @Override
    public final void readFrom(ByteReader reader) {
        // Example: byte 3 gives mask 8.
        this.mask = 1 << reader.readByte();
    }

    @Override
    public final void apply(Object action, Affine2 state) {
        GameWorld2 world = GameWorld2.instance;
        int flags = world.perkMask;
        world.perkMask = (flags | this.mask);
    }
}
