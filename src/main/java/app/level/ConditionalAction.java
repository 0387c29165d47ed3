package app.level;

import app.game2.GameUtils;


import mojo.ByteReader;

import game.entity.GameWorld;

// Repeats its steps on a timer while its conditions hold, up to an iteration
// limit; runs the closing actions when it stops.
public final class ConditionalAction extends EffectGroup {

    public Instruction[] steps; // run on each iteration while the conditions hold
    public int limit = Integer.MAX_VALUE; // stop after this many iterations

    @Override
    public final void readFrom(ByteReader reader) {
        // Bits 0 to 7 are interval, limit, end, delay (minX), start (minY), passage id (tag),
        // priority and conditions, in the roles EffectGroup gives these fields. Each
        // mask >>= 1 moves the next bit into the (mask >> 1) test.
        int mask = (reader.readBits(8) << 1) >> 1;
        if ((mask & 1) != 0) {
            int interval = reader.readUnsignedShort();
            // Frames are value × 24, from an unsigned read, so they are never negative. Example:
            // 30 gives 720.
            this.startTime = interval * 720 / 30;
        }
        if (((mask >> 1) & 1) != 0) {
            this.limit = reader.readShort();
        }
        mask >>= 1;
        if (((mask >> 1) & 1) != 0) {
            int end = reader.readUnsignedShort();
            this.endTime = end * 720 / 30;
        }
        mask >>= 1;
        if (((mask >> 1) & 1) != 0) {
            this.minX = reader.readInt();
        }
        mask >>= 1;
        if (((mask >> 1) & 1) != 0) {
            this.minY = reader.readInt();
        }
        mask >>= 1;
        if (((mask >> 1) & 1) != 0) {
            this.tag = reader.readShort();
        }
        mask >>= 1;
        if (((mask >> 1) & 1) != 0) {
            this.priority = (short) reader.readByte();
        }
        // Defaults to the empty set so that allTrue never receives null.
        this.nodes = Instruction.NO_CONDITIONS;
        mask >>= 1;
        if (((mask >> 1) & 1) != 0) {
            this.nodes = Instruction.readConditions(reader);
        }
        this.steps = Instruction.readInstructions(reader, reader.readShort());
    }

    @Override
    public final void runWith(ActionContext ctx) {
        Object data = ctx.data;

        // Run the first iteration now; stop if it already ended.
        if (this.check(ctx, false, 0) < 0) {
            return;
        }
        // Priority 0 takes the mode from ctx flag bit 0: 1 if set, else 2.
        short mode = this.priority == 0
                ? (short) (((ctx.flags & 1) != 0) ? 1 : 2) : this.priority;
        TimedEvent event = TimedEvent.obtain();
        int timeAfterInstruction = this.startTime;
        int intervalOrNever = this.endTime;
        // The end is converted to an absolute tick; Integer.MAX_VALUE stays "never".
        if (intervalOrNever != Integer.MAX_VALUE) {
            intervalOrNever = intervalOrNever + GameWorld.currentTick;
        }
        // As in EffectGroup: minY is the start time, tag the passage id (-1 none) and minX the delay.
        event.init(ctx, this, mode, timeAfterInstruction, intervalOrNever,
                DelayAction.computeTime(this.minY, this.tag, this.minX, ctx.gameState));
    }

    @Override
    public final int check(ActionContext ctx, boolean done, int count) {
        // A deadline was reached: stop.
        if (ctx.isDue()) {
            return -1;
        }

        // Conditions held: run the steps and reschedule, unless the limit is reached.
        if (!done && Instruction.allTrue(this.nodes)) {
            Instruction.applyAll(this.steps, ctx);
            // Example: with limit 3, steps run at counts 0, 1 and 2, and the third run also fires
            // the closing actions. A limit of 1 or less stops after the first run.
            if (count + 1 >= this.limit) {
                Instruction.applyAll(this.children, ctx);
                return -1;
            }
            // The interval is returned as the wait before the next check.
            return this.startTime;
        }

        // Finished or a condition failed: run the closing actions and stop.
        Instruction.applyAll(this.children, ctx);
        return -1;
    }
}
