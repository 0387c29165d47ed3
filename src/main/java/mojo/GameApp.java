/*
 * Abstract base for the running game: the constructor publishes the instance in current, and
 * static fields carry surface size, frame counters and pause state for other engine code.
 * resetProjection turns width and height into an orthographic matrix in RenderContext. openSession
 * and restoreSession reach the billing service only when the license state is not 2 and a service
 * exists, spacing attempts five minutes apart through nextRetry. setActivity swaps the active
 * Activity through attachTo, and attachActivity first links the newcomer back to the current one.
 */
package mojo;

import app.billing.PlayBillingService;
import app.game.GameActivity;
import math.Matrix4;

public abstract class GameApp extends EventDispatcher {
    public static GameApp current;

    // Surface:

    public static int screenWidth;
    public static int screenHeight;
    public static float density;
    public static int width;
    public static int height;
    public static float aspect;

    public static int scaleMode;
    public static int orientation;
    public static boolean paused;
    public static int flags;
    public static boolean ready;
    public static int sdkLevel;
    public static FadeActivity platform;
    public static GameLoop gameLoop;
    public static int pointerFrame;
    public static int frameCount;
    public static char textChar;
    /**
     * Wall-clock time in milliseconds before which a non-automatic restore is skipped.
     */
    public static long nextRetry;
    /** Design size of the screen layout, and its height scaled to the surface width. */
    public static int baseWidth;
    public static int baseHeight;
    public static int scaledHeight;
    /** pointerFrame at the last resize. */
    public static int resizeFrame;
    /** Ticks (720 a second) between two audio updates; EngineLoop sets it. */
    public static float frameTime;

    public final int[] pointers = new int[11];
    public Activity activity;
    public boolean started;

    public abstract boolean onBackPressed();

    public abstract void onInput(int key, boolean down);

    public abstract PoolNode getScene(int index);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onActivityChanged(Activity old, Activity activity);

    public abstract void configurationChanged();

    // Orthographic projection with the origin at the top-left corner
    public static void resetProjection() {
        float origin = 0;
        float right = width;
        float bottom = height;

        RenderContext.dirtyFlags |= 1;
        Matrix4 matrix = RenderContext.projectionMatrix;

        // spanY is negative, which flips y. With width 800 and height 600, m00 is 0.0025 and m03
        // is -1, so x 800 maps to 1. m11 is -1/300 and m13 is 1, so y 0 maps to 1 and y 600 maps
        // to -1. A zero width or height throws, so the size must be set first.
        float spanX = right - origin;
        float spanY = origin - bottom;
        if(spanX == 0.0F || spanY == 0.0F) {
            throw new IllegalArgumentException();
        }

        matrix.m00 = 2.0F / spanX;
        matrix.m01 = 0.0F;
        matrix.m02 = 0.0F;
        matrix.m03 = -(right + origin) / spanX;
        matrix.m10 = 0.0F;
        matrix.m11 = 2.0F / spanY;
        matrix.m12 = 0.0F;
        matrix.m13 = -(origin + bottom) / spanY;
        matrix.m20 = 0.0F;
        matrix.m21 = 0.0F;
        matrix.m22 = -1.0F;
        matrix.m23 = -0.0F;
        matrix.m30 = 0.0F;
        matrix.m31 = 0.0F;
        matrix.m32 = 0.0F;
        matrix.m33 = 1.0F;
    }

    public static void postEvent(EventDispatcher target, int eventType, Object data) {
        gameLoop.postFrameEvent(target, eventType, data);
    }

    public static int getFlags() {
        return Manifest.versionCode;
    }

    public GameApp() {
        current = this;
    }

    public final void openSession(GameActivity activity) {
        if(GameActivity.instance.license.getState() == 2) {
            return;
        }

        PlayBillingService service = Platform.getBillingManager();
        if(service == null) {
            return;
        }

        // Already opened?

        if(service.isOpen()) {
            return;
        }

        // 300000 ms, or five minutes; restoreSession reads the same field to hold off manual
        // retries.
        nextRetry = System.currentTimeMillis() + 5 * 60000L;

        // Ensure activity is attached and establish connections

        service.ensureListener(activity);
        service.open();
    }

    /**
     * An automatic call ignores the retry window, while a manual call returns until nextRetry
     * passes. Each attempt moves nextRetry five minutes ahead, so a manual call at time t followed
     * by another 60 s later does nothing. A closed service is reopened; an open one gets a restore
     * request.
     */
    public final void restoreSession(GameActivity activity, boolean auto) {

        if(paused) {
            return;
        }

        if(GameActivity.instance.license.getState() == 2) {
            return;
        }

        PlayBillingService service = Platform.getBillingManager();
        if(service == null) {
            return;
        }

        // Verify current time and connection status

        long time = System.currentTimeMillis();
        if(!auto && time < nextRetry) {
            return;
        }

        nextRetry = time + 5 * 60000L;
        if(!service.isOpen()) {
            service.ensureListener(activity);
            service.open();
        } else {
            service.requestRestore(auto);
        }
    }

    public final void attachActivity(Activity activity) {
        activity.parent = this.activity;
        setActivity(activity);
    }

    /**
     * Does nothing for the same instance. Otherwise the value returned by the old activity's
     * attachTo becomes current, so this.activity must already be non-null.
     */
    public final void setActivity(Activity activity) {
        Activity old = this.activity;
        if(old != activity) {
            this.activity = old.attachTo(activity);
        }
    }
}
