package game.spawn;

import app.level.Instruction;
import math.Affine2;

/**
 * Runs a level's spawn script (the instruction at Stage.variant, 1061 by default) and keeps the
 * script started for the current level, with how far it has got.
 */
public final class Spawner {
    public static final Spawner[] active = new Spawner[1];
    public static int count;
    public Instruction script;
    public int progress;

    /**
     * Nothing runs while spawning is halted. Otherwise the script replaces the last level's, runs
     * once on owner at the given position, and is recorded in active.
     */
    public static void start(Instruction script, Object owner, Affine2 at) {
        count = 0;
        if (SpawnControl.halted || script == null) {
            return;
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
