/*
 * Thread that runs the run() of its Base target when one is given, and otherwise runs Thread's own
 * run(), for use by subclasses.
 */
package mojo;

public class WorkerThread extends Thread {

    public static final int defaultFlags;

    static {
        defaultFlags = 0;
    }

    public final Base target;

    /**
     * For subclasses that override run().
     */
    public WorkerThread() {
        this(null);
    }

    public WorkerThread(Base target) {
        super();
        this.target = target;
    }

    @Override
    public void run() {
        // A null target comes from the no-argument constructor.
        if (target != null) {
            target.run();
        } else {
            super.run();
        }
    }
}
