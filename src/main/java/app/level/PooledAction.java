package app.level;

// Base for actions that share one static pool.
public abstract class PooledAction extends Instruction {

    /**
     * Static, so every subclass shares this single instance.
     */
    public static final com.android.billingclient.api.y_2 sharedPool = new com.android.billingclient.api.y_2(4);
}
