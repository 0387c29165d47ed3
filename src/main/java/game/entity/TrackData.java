package game.entity;

import app.level.Condition2;
import app.level.Instruction;
import mojo.ByteReader;

public final class TrackData extends SpriteGroup {
    public int phase;
    public int length;
    public Condition2[] curves;

    @Override
    public final void readFrom(ByteReader b) {
        // presence bits for the optional fields below
        int v = b.readBits(3) << 1 >> 1;

        // Bits are: 0 flipFlags, 1 separate frameIndex, 2 curves. The flip bit is only ever set.
        this.flipFlags = (-(v & 1)) & 1 | this.flipFlags;
        v >>= 1;

        this.phase = b.readShort();
        // Example: a byte of 3 gives frame 5.
        this.startFrame = this.frameIndex = (short) (-1 + (b.readByte() * 2));

        if ((v & 1) != 0) this.frameIndex = (short) (-1 + (b.readByte() * 2));
        v >>= 1;

        int seconds = b.readShort();
        // Example: 5 becomes 120.
        this.length = seconds * 720 / 30;

        if ((v & 1) != 0) this.curves = Instruction.readConditions(b);

        this.children = Instruction.readInstructions(b, b.readShort());
    }
}
