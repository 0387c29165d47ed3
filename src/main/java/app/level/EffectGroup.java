package app.level;

import mojo.ByteReader;

import app.game2.GameUtils;
import game.entity.GameWorld;

/**
 * An {@link Instruction} that runs its {@link #children} once its {@link #nodes}
 * conditions hold. A positive {@link #startTime} defers the first evaluation; the
 * waiting is done by a {@link TimedEvent}.
 */
public class EffectGroup extends Instruction {

    /** Conditions that must all hold before the children run. */
    public Condition2[] nodes;

    /** While non-null with a zero counter, the conditions count as not met. */
    public com.android.billingclient.api.h_2 primaryRef;

    /** Reset on every run and bumped each time the children run. */
    public com.android.billingclient.api.h_2 secondaryRef;

    /** Instructions run when the conditions hold. */
    public Instruction[] children;

    public int startTime;
    public int endTime = Integer.MAX_VALUE;
    public int minX = Integer.MAX_VALUE;
    public int minY = Integer.MAX_VALUE;
    public int tag = -1;
    public short priority = 0;

    @Override
    public void readFrom(mojo.ByteReader stream) {
        int flags = stream.readBits(8);
        int combined = flags << 1;
        combined >>= 1;
        if ((combined & 1) != 0) {
            int min = stream.readUnsignedShort();
            // The unsigned value is multiplied by 24 (720/30). The largest, 65535, gives 1572840,
            // which fits an int.
            startTime = min * 720 / 30;
        }
        combined >>= 1;
        if ((combined & 1) != 0) {
            int max = stream.readUnsignedShort();
            endTime = max * 720 / 30;
        }
        combined >>= 1;
        if ((combined & 1) != 0) {
            minX = stream.readInt();
        }
        combined >>= 1;
        if ((combined & 1) != 0) {
            minY = stream.readInt();
        }
        combined >>= 1;
        if ((combined & 1) != 0) {
            tag = stream.readShort();
        }
        combined >>= 1;
        if ((combined & 1) != 0) {
            priority = (short) stream.readByte();
        }
        combined >>= 1;
        if ((combined & 1) != 0) {
            primaryRef = Instruction.internTag(stream.readAsciiString());
        }
        // This tests the next bit without shifting, since it is the last of the eight.
        if ((combined >> 1 & 1) != 0) {
            secondaryRef = Instruction.internTag(stream.readAsciiString());
        }
        nodes = Instruction.readConditions(stream);
    }

    @Override
    public void runWith(ActionContext ctx) {
        Object data = ctx.data;
        com.android.billingclient.api.h_2 secondaryRef = this.secondaryRef;
        if (secondaryRef != null) {
            // The counter is reset before the immediate check, so it covers only this run.
            secondaryRef.b = 0;
        }
        // With no start delay the conditions are checked now, and a negative result (due context,
        // or children already run) needs no TimedEvent. Otherwise the group waits in a TimedEvent.
        if (startTime <= 0 && check(ctx, false, 0) < 0) {
            return;
        }
        int pr = priority;
        // Priority 0 picks mode 1 or 2 from context state bit 1, and TimedEvent.init turns the
        // mode into its camera-step factor.
        if (pr == 0) {
            if ((ctx.state & 1) != 0) {
                pr = 1;
            } else {
                pr = 2;
            }
        }
        Instruction node = this;
        TimedEvent st = TimedEvent.obtain();
        int delay = startTime;
        int maxT = endTime;
        // MAX_VALUE stays as "never". Adding the current frame to it would overflow to a negative
        // frame and force the check at once.
        if (maxT != Integer.MAX_VALUE) {
            maxT += GameWorld.currentTick;
        }
        int env = DelayAction.computeTime(minY, tag, minX, ctx.gameState);
        st.init(ctx, node, pr, delay, maxT, env);
    }

    /**
     * Returns -1 when the context is due or the children have run, 0 while the
     * conditions are not met.
     */
    @Override
    public int check(ActionContext ctx, boolean timedOut, int evalCount) {
        if (ctx.isDue()) {
            return -1;
        }
        boolean blocked;
        // A forced check skips primaryRef and the conditions and runs the children.
        if (!timedOut) {
            com.android.billingclient.api.h_2 primaryRef = this.primaryRef;
            blocked = (primaryRef != null && primaryRef.b == 0) || !Instruction.allTrue(this.nodes);
        } else {
            blocked = false;
        }
        if (blocked) {
            // Returning 0 adds nothing to the TimedEvent budget, so the check repeats on the next
            // dispatch.
            return 0;
        }
        if (this.secondaryRef != null) {
            com.android.billingclient.api.h_2 ref = this.secondaryRef;
            ref.b++;
        }
        Instruction.applyAll(this.children, ctx);
        // Returning -1 ends the TimedEvent, so the children run at most once per wait.
        return -1;
    }
}
