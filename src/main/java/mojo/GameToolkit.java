/*
 * Chooses the render surface size and the frame pacing for a GL game and publishes the results
 * into GameApp statics. configureSurface calls findSurface, which matches the window against the
 * screen-configuration records copied from Manifest in create, picks a scaled size that keeps the
 * window aspect, and then sets the GL viewport. configurePacing turns the performance estimate for
 * that surface into a target rate through Manifest.pacingTable and picks a swap interval, and
 * initFramePacing derives frame and vsync durations from it. getPerformance divides by the surface
 * area, so the surface must be chosen before pacing is configured. Subclasses supply the loop
 * control and configuration hooks.
 */
package mojo;

import android.opengl.GLES20;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

import util.MathUtil;

@Keep
@KeepClassMembers
public abstract class GameToolkit
{
    /**
     * Reference pixel count, 2,073,600, at which the performance score is estimated;
     * getPerformance rescales that score to the real surface.
     */
    private static final int NORMALIZED_RESOLUTION = 1920*1080;

    /**
     * Static, so frames from every instance feed one shared accumulation window, reset after each
     * average is taken.
     */
    private static int perfFrameRateCount;
    private static long perfFrameRateTime;

    protected final GameLoop gameLoop;

    protected String displayAdapter;
    protected int displayRefreshRate;

    /**
     * Flat array of 8-short records: size in tenths, aspect in thousandths, minimum density,
     * density goal, then minimum width, minimum height, maximum width and maximum height.
     */
    protected short[] screenConfigurationData;

    /**
     * Zero means not yet estimated; getPerformance fills it and then reuses it.
     */
    protected int performanceNormalized;
    private int perfFrameRate;

    public GameToolkit() {
        gameLoop = new GameLoop();
    }

    /**
     * The estimate depends on the surface size chosen by configureSurface; it is stored in
     * GameApp.frameCount and mapped to a target rate through the pacing table.
     */
    public void configurePacing() {
        GameApp.frameCount = getPerformance();

        int performanceTarget = findTargetPacing(GameApp.frameCount);
        configurePacing(
            displayRefreshRate,
            performanceTarget
        );
    }

    /**
     * findSurface's result is not checked, because it always leaves surfaceWidth and surfaceHeight
     * set, equal to the window when no scaled size applies. Aspect example: window width 2400,
     * density 3 and surface width 1600 give 1600 * 3 / 2400 = 2.0.
     */
    public void configureSurface(int width, int height, float density) {
        findSurface(width, height, density);

        GameApp.screenWidth = width;
        GameApp.screenHeight = height;
        GameApp.density = density;
        GameApp.width = surfaceWidth;
        GameApp.height = surfaceHeight;
        GameApp.aspect = (((float)surfaceWidth) * density) / ((float)width);

        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

    public void configurePacing(int refreshRate, int targetRate) {
        displayRefreshRate = refreshRate;

        // Smallest swap interval whose frame rate does not exceed the target.
        int swapInterval = 1,
            frameRate;
        // Example: refreshRate 120 and targetRate 50 try 120, then 60, then 40, ending with
        // swapInterval 3 and frameRate 40; a target at or above the refresh rate keeps interval 1.
        while (true)
        {
            frameRate = refreshRate / swapInterval;
            if (targetRate >= frameRate) {
                break;
            }
            swapInterval++;
        }

        // The reachable rate, not the requested target, is stored and passed on to
        // initFramePacing.
        surfaceFrameRate = frameRate;
        surfaceSwapInterval = swapInterval;

        initFramePacing(refreshRate, frameRate);
    }

    /**
     * Returns the first record, in table order, whose size, aspect and density minimums the screen
     * meets, or -1, so the table order sets priority. Size is the diagonal in pixels over density:
     * 1920 x 1080 at density 3 gives about 2203 / 3 = 734, which passes a record whose first short
     * is 7340 or less.
     */
    private int findConfig(int width, int height, float density) {
        if (screenConfigurationData == null) {
            return -1;
        }

        float minDimension = Math.min(width, height);
        // Long side over short side, so 1080 x 1920 and 1920 x 1080 both give about 1.777.
        float aspectRatio = Math.max(width, height) / minDimension;
        float screenSize = (float) Math.sqrt((width * width) + (height * height)) / density;
        // Trailing shorts that do not fill a whole record are ignored.
        int configNum = screenConfigurationData.length / 8;

        for (int configIndex = 0; configIndex < configNum; configIndex++)
        {
            int configBase = configIndex * 8;
            float configSize = screenConfigurationData[configBase + 0] / 10.0f;
            float configAspect = screenConfigurationData[configBase + 1] / 1000.0f;
            float configDensity = screenConfigurationData[configBase + 2];

            if (screenSize < configSize) {
                continue;
            }

            if (aspectRatio < configAspect) {
                continue;
            }

            if (density < configDensity) {
                continue;
            }

            return configIndex;
        }

        return -1;
    }

    /**
     * Returns the size packed by packSize, or 0 when neither candidate fits the limits;
     * findSurface treats 0 as no change.
     */
    private int findSurfaceKeepAspect
    (
        int windowWidth,
        int windowHeight,
        float windowDensity,

        int targetDensity,
        int minWidth,
        int minHeight,
        int maxWidth,
        int maxHeight
    )
    {
        int sourceWidth = windowWidth,
            sourceHeight = windowHeight;
        // A density goal of 0 keeps the window size as the source. Otherwise the size is rescaled
        // by goal over window density, but only when the two differ by 10% or more. Example:
        // window 2400 x 1080 at density 3 with goal 2 gives delta -0.33 and a source of 1600 x
        // 720.
        if (targetDensity != 0) {
            float referenceDensity = windowDensity;
            float densityDelta = ((float)targetDensity) / referenceDensity - 1;

            if (Math.abs(densityDelta) >= .1f) {
                sourceWidth = (int) Math.floor(windowWidth * ((float)targetDensity) / referenceDensity);
                sourceHeight = (int) Math.floor(windowHeight * ((float)targetDensity) / referenceDensity);
            }
        }

        // Candidate 1 passes the source width through MathUtil.clamp with the width limits and
        // derives the height from the window aspect; candidate 2 does the same starting from the
        // height. The example above with limits 0 to 4096 gives 1600 x 720 for both.
        int candidateY1 = MathUtil.clamp(sourceWidth, minWidth, maxWidth),
            candidateX1 = (int) Math.floor(candidateY1 * ((float)windowHeight) / ((float)windowWidth)),
            candidateX2 = MathUtil.clamp(sourceHeight, minHeight, maxHeight),
            candidateY2 = (int) Math.floor(candidateX2 * ((float)windowWidth) / ((float)windowHeight)),
            bestX = candidateY1,
            bestY = candidateX1;
        boolean candidate1Valid = (candidateX1 >= minHeight) && (candidateX1 <= maxHeight),
                candidate2Valid = (candidateY2 >= minWidth) && (candidateY2 <= maxWidth);

        if (candidate1Valid || candidate2Valid)
        {
            boolean candidate2Better = false;

            // When both fit, candidate 2 wins only if its closer dimension is strictly closer to
            // the source than candidate 1's; ties keep candidate 1.
            if (!candidate1Valid) {
                candidate2Better = true;
            }
            else if (candidate2Valid) {
                int dx1 = sourceWidth - candidateY1,
                    dy1 = sourceHeight - candidateX1,
                    dx2 = sourceWidth - candidateY2,
                    dy2 = sourceHeight - candidateX2;

                candidate2Better = Math.min(Math.abs(dx1), Math.abs(dy1)) >
                                   Math.min(Math.abs(dx2), Math.abs(dy2));
            }

            if (candidate2Better)
            {
                bestX = candidateY2;
                bestY = candidateX2;
            }
        }
        else
        {
            return 0;
        }

        // Only apply hack if scaling the resolution.
        if (Math.abs((bestX * 100) / windowWidth - 100) >= 10)
        {
            // Round the surface width up to a multiple of 16 and derive
            // the height from the window aspect ratio.
            // Use these dimensions only if they are within the limits.
            int candidateX3 = (bestX + 4 + 11) & 0xFFFFFFF0,
                candidateY3 = (int) Math.floor((candidateX3 * ((float)windowHeight) / ((float)windowWidth)) + 0.5f);
            // Example: bestX 1000 in a 2400 window is off by 59%, so 1000 + 15 masked to 1008,
            // with height floor(1008 * 1080 / 2400 + 0.5) = 454, is tried. The percentage uses
            // integer division, so 2200 in 2400 gives 91 - 100 = -9 and skips the rounding.
            if (candidateX3 >= minWidth &&
                candidateX3 <= maxWidth &&
                candidateY3 >= minHeight &&
                candidateY3 <= maxHeight)
            {
                bestX = candidateX3;
                bestY = candidateY3;
            }
        }

        return packSize(bestX, bestY);
    }

    /**
     * Width goes in the low 16 bits and height above them, so each must stay below 65536. Example:
     * 1600 x 720 packs to 1600 | 720 << 16.
     */
    private static int packSize(int width, int height) {
        return width | (height << 16);
    }

    public abstract void configureSurface();

    /**
     * Copies the Manifest table before handing this toolkit to the game loop; until then
     * findConfig returns -1 and no scaling happens.
     */
    public void create() {
        screenConfigurationData = Manifest.screenConfigurations;

        gameLoop.create(this);
    }

    public void doAuxFrame(long frameTimeNanos) {
        // No-op by default.
    }

    /**
     * The surface is reset to the window size and a scale of 1 first, so each false return leaves
     * the unscaled window in place. True means a different size was chosen, and surfaceScale is
     * window width over surface width, 2400 / 1600 = 1.5 in the earlier example.
     */
    public boolean findSurface(int windowWidth, int windowHeight, float windowDensity) {
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        this.windowDensity = windowDensity;

        this.surfaceWidth = windowWidth;
        this.surfaceHeight = windowHeight;
        this.surfaceScale = 1f;

        // Determine surface config.
        int configIndex = findConfig(windowWidth, windowHeight, windowDensity);
        if (configIndex == -1) {
            return false;
        }

        int configBase = configIndex * 8;
        int densityGoal = screenConfigurationData[configBase + 3],
            minWidth = screenConfigurationData[configBase + 4],
            minHeight = screenConfigurationData[configBase + 5],
            maxWidth = screenConfigurationData[configBase + 6],
            maxHeight = screenConfigurationData[configBase + 7];
        // A zero maximum in a record means a limit of 4096 pixels.
        if (maxWidth == 0) maxWidth = 0x1000;
        if (maxHeight == 0) maxHeight = 0x1000;

        // Query surface keeping aspect.
        int surfaceSize = findSurfaceKeepAspect(
            windowWidth,
            windowHeight,
            windowDensity,

            densityGoal,
            minWidth,
            minHeight,
            maxWidth,
            maxHeight
        );
        if (surfaceSize == 0) {
            return false;
        }

        int width = surfaceSize & 0xFFFF,
            height = surfaceSize >> 16;

        // Surface size unchanged?
        if (width == this.windowWidth && height == this.windowHeight) {
            return false;
        }

        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.surfaceScale = (float) this.windowWidth / width;

        return true;
    }

    /**
     * The table holds pairs of frame rate and minimum performance; the first pair whose minimum
     * perfNorm reaches is returned, so pairs must run from the highest requirement down. Example:
     * pairs (60, 100), (30, 0) give 60 for 108 and 30 for 50. Falls back to 30 when there is no
     * table or no match.
     */
    public int findTargetPacing(int perfNorm) {
        final short[] pacingTable = Manifest.pacingTable;
        if (pacingTable == null)
        {
            return 30;
        }

        int targetNum = pacingTable.length / 2;
        for (int targetIndex = 0; targetIndex < targetNum; targetIndex++) {
            int targetBase = targetIndex * 2;

            int fps = pacingTable[targetBase + 0],
                perfMin = pacingTable[targetBase + 1];
            if (perfNorm >= perfMin) {
                return fps;
            }
        }

        return 30;
    }

    public abstract void gameloopPause();

    public abstract void gameloopResume();

    public abstract void gameloopRun();

    public abstract void gameloopStart();

    public void gameloopTransition(int transitionEvent, int stateId) {
        // No-op by default.
    }

    /**
     * The cached score is scaled by 1920 x 1080 over the surface's pixel count, so smaller
     * surfaces score higher: 60 on a 1600 x 720 surface becomes 60 * 2,073,600 / 1,152,000 = 108.
     * The long cast keeps the product from overflowing int, and a zero surface area throws
     * ArithmeticException.
     */
    public int getPerformance() {
        if (performanceNormalized == 0) {
            // Cache the adapter's performance score for the normalized resolution.
            performanceNormalized = MathUtil.estimatePerformance(NORMALIZED_RESOLUTION, displayAdapter);
        }

        int surfaceSize = surfaceWidth * surfaceHeight;

        return (int) (((long) performanceNormalized * NORMALIZED_RESOLUTION) / surfaceSize);
    }

    /**
     * Example for refresh 120 and frame rate 40: interval 3, frameDuration 25,000,000 ns,
     * vsyncDuration 8,333,333 ns, frameGuardThreshold 25,000,000 - 4,166,666 = 20,833,334. The
     * threshold is 0 when each vsync is a frame.
     */
    public void initFramePacing(int refreshRate, int frameRate) {
        frameRateTarget = frameRate;
        frameRateDisplay = refreshRate;
        frameRateInterval = refreshRate / frameRate;
        frameDuration = 1000000000 / frameRate;
        vsyncDuration = 1000000000 / refreshRate;
        frameGuardThreshold = frameDuration - vsyncDuration / 2;

        if (frameRate == refreshRate) {
            frameGuardThreshold = 0;
        }

        // GameApp.scaleMode gets 720 / frameRate, 18 at 40 fps, and a positive GameApp.sdkLevel is
        // rounded up to a multiple of it, so 30 becomes 36.
        int scaleModeStride = 720 / frameRate;
        GameApp.scaleMode = scaleModeStride;
        if (GameApp.sdkLevel > 0) {
            GameApp.sdkLevel = (GameApp.sdkLevel + scaleModeStride - 1) /
                               scaleModeStride *
                               scaleModeStride;
        }
    }

    public abstract void updateConfiguration();

    /**
     * The average is taken after 65 frames, because the count test is strict; 65 frames totalling
     * 1,083,333,333 ns give 60, truncated to an int.
     */
    public void updatePerfFrameRate(int frameDurationNanos) {
        perfFrameRateTime += frameDurationNanos;
        perfFrameRateCount++;

        if (perfFrameRateCount > 64) {
            perfFrameRate = (int) (perfFrameRateCount * 1000000000l / perfFrameRateTime);
            perfFrameRateTime = 0;
            perfFrameRateCount = 0;
        }
    }

    /**
     * The window fields hold the arguments of the last findSurface call; the surface fields hold
     * the chosen render size, equal to the window when no configuration applied.
     */
    protected int windowWidth;
    protected int windowHeight;
    protected float windowDensity;
    protected int surfaceWidth;
    protected int surfaceHeight;
    protected float surfaceScale;
    /**
     * Set by configurePacing to the swap interval and the frame rate it yields.
     */
    protected int surfaceSwapInterval;
    protected int surfaceFrameRate;
    /**
     * Set by initFramePacing; the durations and the guard threshold are in nanoseconds.
     */
    protected int frameRateInterval;
    protected int frameDuration;
    protected int vsyncDuration;
    protected int frameGuardThreshold;
    protected int frameRateDisplay;
    protected int frameRateTarget;
}
