package game.spawn;

import app.level.Instruction;
import math.Affine2;

/**
 * Runs a level's spawn script (the instruction at Stage.variant, 1061 by default) and keeps the
 * scripts started this level, with how far each has got.
 */
public final class Spawner {
    public static Spawner[] active = new Spawner[4];
    public static int count;
    public Instruction script;
    public int progress;

    /**
     * Nothing runs while spawning is halted. Otherwise the script runs once on owner at the given
     * position, and is recorded in active.
     */
    public static void start(Instruction script, Object owner, Affine2 at) {
        if (SpawnControl.halted || script == null) {
            return;
        }
        if (count == active.length) {
            Spawner[] grown = new Spawner[count * 2];
            System.arraycopy(active, 0, grown, 0, count);
            active = grown;
        }
        Spawner spawner = active[count];
        if (spawner == null) {
            active[count] = spawner = new Spawner();
        }
        count++;
        spawner.script = script;
        spawner.progress = 0;
        Instruction.runOne(script, owner, at);
    }
}
