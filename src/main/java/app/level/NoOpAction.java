package app.level;

import math.Affine2;

import mojo.ByteReader;

// Reads and discards a UTF-8 string: keeps later parsing aligned but changes
// nothing at runtime.
public final class NoOpAction extends Instruction {

    @Override
    public final void readFrom(ByteReader reader) {
        // Skipping this read would shift every later field in the stream.
        reader.readUtf8String();
    }

    @Override
    public final void apply(Object action, Affine2 state) {
        // Does nothing.
    }
}
