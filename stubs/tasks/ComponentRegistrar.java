// Stand-in for the Google Play services Tasks API (names as the app uses them).
package tasks;

import support.TaskExecutor;

public final class ComponentRegistrar {
   /** Runs listeners on the main thread. */
   public static final TaskExecutor MAIN_EXECUTOR = new TaskExecutor();
}
