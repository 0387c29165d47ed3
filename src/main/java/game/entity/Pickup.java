package game.entity;

import app.level.Instruction;
import mojo.ByteReader;

public final class Pickup extends SpriteGroup {
    public int frameCount;

    @Override
    public final void readFrom(ByteReader b) {
        // presence bits for the optional fields below
        int total = b.readBits(3) << 1;
        // Read before the presence bits are tested. The bits are: 0 flipFlags, 1 animationSpeed, 2
        // frameIndex.
        this.frameCount = b.readShort();
        total >>= 1;
        this.flipFlags = -(total & 1) & 1 | this.flipFlags;
        total >>= 1;
        if ((total & 1) != 0) this.animationSpeed = b.readShort();
        // Example: a byte of 3 gives frame 5.
        this.startFrame = this.frameIndex = (short) (-1 + (b.readByte() * 2));
        if ((total >> 1 & 1) != 0) this.frameIndex = (short) (-1 + (b.readByte() * 2));
        this.children = Instruction.readInstructions(b, b.readShort());
    }
}
