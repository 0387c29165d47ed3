package app.level;

import app.game2.GameUtils;
import app.game2.Track;
import app.game2.Transform;


import math.Affine2;

import mojo.ByteReader;
import mojo.PoolNode;

import game.entity.GameWorld;
import game.entity.GameWorld2;

// Sets frame and position deadlines on the parent context.
public final class DelayAction extends Instruction {

    // Resolve the scheduled time: a track passage's position, the given start
    // time, or the context's x, plus the delay. Integer.MAX_VALUE when neither
    // a start nor a delay is set.
    public static int computeTime(int startTime, int targetId, int delayTicks, Affine2 state) {
        // A passage target overrides the startTime argument. Example: passage offset 500, delay 40
        // gives 540.
        if (targetId != -1) {
            // Anchor on a track passage: its world start x plus the delay.
            Track passage = (Track) PoolNode.pool[targetId];
            Transform at = passage.transform;
            startTime = (int) passage.owner.computeOffset(at.tx, GameWorld2.worldX);
            if (delayTicks == Integer.MAX_VALUE) {
                delayTicks = 0;
            }
        } else if (startTime == Integer.MAX_VALUE) {
            // Relative wait from the context's current x.
            if (delayTicks == Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            // Example: state.tx 300 and a delay of 60 give 360.
            startTime = (int) state.tx;
        } else if (delayTicks == Integer.MAX_VALUE) {
            // Plain absolute time with no extra delay.
            delayTicks = 0;
        }
        return startTime + delayTicks;
    }

    public int duration = Integer.MAX_VALUE;   // frames until the parent's frame deadline
    public int delayTicks = Integer.MAX_VALUE; // delay added to startTime
    public int startTime = Integer.MAX_VALUE;  // absolute target time, unless a track passage is the target
    public int targetId = -1;

    @Override
    public final void readFrom(ByteReader reader) {
        // Bits 0 to 3 select duration, delay, start time and target, read in that order.
        int mask = (reader.readBits(4) << 1) >> 1;
        if ((mask & 1) != 0) {
            int delay = reader.readInt();
            // Scaled by 720/30, i.e. times 24, multiplying first. Example: 5 becomes 120 frames.
            this.duration = delay * 720 / 30;
        }
        if (((mask >> 1) & 1) != 0) {
            this.delayTicks = reader.readInt();
        }
        if (((mask >> 1) >> 1 & 1) != 0) {
            this.startTime = reader.readInt();
        }
        if ((((mask >> 1) >> 1) >> 1 & 1) != 0) {
            this.targetId = reader.readShort();
        }
    }

    @Override
    public final void runWith(ActionContext ctx) {
        ActionContext parentContext = ctx.parent;
        if (this.duration != Integer.MAX_VALUE) {
            // Keep the earlier of the two frame deadlines.
            int end = GameWorld.currentTick + this.duration;
            // The deadlines go on the parent context, not on ctx, so they limit the parent's run.
            parentContext.minFrame = (end < parentContext.minFrame ? end : parentContext.minFrame);
        }
        int time = computeTime(this.startTime, this.targetId, this.delayTicks, ctx.gameState);
        // A result of Integer.MAX_VALUE means "no time" and never lowers the deadline.
        if (time != Integer.MAX_VALUE && time < parentContext.minTime) {
            parentContext.minTime = time;
        }
    }
}
