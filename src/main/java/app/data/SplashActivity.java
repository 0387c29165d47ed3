/*
 * Runs the start-up splash sequence as a tick-driven state machine, then sets up render resources
 * and switches to the main menu. state selects the step. startFade puts the machine in state 1,
 * where it counts up to stepLimit ticks and then jumps to fadeNext. onEnter draws the current
 * background image with a gray tint worked out from that fade. Images are loaded by loadBackground
 * and placed by layoutBackground, which writes the viewport transform that onEnter applies. Timed
 * steps compare System.currentTimeMillis with startTime.
 */
package app.data;

import app.config.MainMenuScreen;
import app.game2.GameScreen;

import app.render.RenderState2;
import app.render.ShockwaveEffect;
import app.render.SlotBatchPass;

import math.Affine2;

import mojo.Activity;
import mojo.Assets;
import mojo.GameApp;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.Platform;
import mojo.Sprite;
import mojo.SpriteQuad;
import mojo.Texture;

import net.brinevio.flt.MainActivity;

public final class SplashActivity extends Activity {

    /**
     * Alignment flags for fit mode 2. The value 48 sets both 16 and 32, so the image is centered
     * on both axes.
     */
    public static int scaleMode;
    public int state;
    public int frame;
    public SpriteQuad background;
    public final Affine2 viewport;
    public int fitMode;
    public int alphaFrom;
    public int alphaTo;
    /**
     * Ticks elapsed in the current fade, capped at stepLimit when computing the tint.
     */
    public int stepCounter;
    public int stepLimit;
    public int fadeNext;
    public int fadeMode;
    /**
     * Millisecond time truncated to int. The elapsed-time subtractions still give the right result
     * as long as the gap is under 2^31 ms.
     */
    public int startTime;

    static {
        SplashActivity.scaleMode = 48;
    }

    public SplashActivity() {
        this.viewport = new Affine2();
        this.stepCounter = 1;
    }

    @Override
    public final void onEnter() {
        GlRenderer.clearScreen(this.fadeMode);
        int color;
        if(this.state == 1) {
            int step = Math.min(this.stepCounter, this.stepLimit);
            // Linear interpolation between alphaFrom and alphaTo. For example, from 0 to 255 at
            // step 5 of 15 gives 255*5/15 = 85. Outside a fade the color is -1, with every bit
            // set.
            color = Sprite.grayToArgb((this.alphaTo - this.alphaFrom) * step / this.stepLimit + this.alphaFrom);
        }
        else {
            color = -1;
        }

        SpriteQuad quad = this.background;
        if(quad != null) {
            Texture texture = quad.region;
            // nothing is drawn while the texture has no handle
            if(texture != null && texture.handle.handle != 0) {
                quad.index = color;
                quad.setTransform(this.viewport);
            }
        }
    }

    @Override
    public final void onViewportChanged(int width, int height) {
        // A size change recomputes the placement, because every fit mode depends on GameApp.width
        // and height.
        this.layoutBackground();
    }

    @Override
    public final void onSuspend() {
        this.state = 2;
        // Fit mode 4 shows the first image at a third of the screen width.
        this.loadBackground(app.data.GameApp.padding, 4, app.data.GameApp.margin);
        // startFade sets state to 1 straight away, so the image first fades in over 15 ticks and
        // then continues in state 3.
        this.startFade(0, 255, 3);
        this.startTime = (int)System.currentTimeMillis();
    }

    @Override
    public final void onTick() {
        MainActivity activity = Platform.mainActivity;
        int now = (int)System.currentTimeMillis();
        int start = this.startTime;
        switch(this.state) {
            case 1: {
                // When the fade ends, the next state runs in the same tick through the recursive
                // call, so no frame is lost between steps.
                if(++this.stepCounter > this.stepLimit) {
                    this.state = this.fadeNext;
                    this.onTick();
                }

                break;
            }
            case 2: {
                this.state = 3;
                break;
            }
            case 3: {
                // This holds while less than 1000 ms have passed, e.g. 2000 - 400 = 1600 > 1000.
                // now is reread after the call, so the 2000 ms check below uses fresh time.
                if(2000 - (now - start) > 1000) {
                    GameApp.current.onBackPressed();
                    now = (int)System.currentTimeMillis();
                }

                if(now - start > 2000) {
                    // After 2000 ms the image fades out, and then state 4 runs.
                    this.startFade(255, 0, 4);
                }

                break;
            }
            case 4: {
                // frame starts at 0, so the first pass gives 1 and takes the else branch, loading
                // the spacing image with fit mode 2.
                ++this.frame;
                if(this.frame < 1) {
                    this.loadBackground(app.data.GameApp.padding + this.frame, 0, this.fadeMode);
                    this.startFade(0, 255, 3);
                }
                else {
                    this.loadBackground(app.data.GameApp.spacing, 2, this.fadeMode);
                    this.startFade(0, 255, 5);
                }

                ++this.stepCounter;
                // Restarting the clock here measures state 6's 3500 ms wait from when this image
                // started to fade in.
                this.startTime = (int)System.currentTimeMillis();
                break;
            }
            case 5: {
                // Stays in state 5 until onBackPressed returns true.
                if(!GameApp.current.onBackPressed()) {
                    return;
                }

                this.state = 6;
                break;
            }
            case 6: {
                if(now - start <= 3500) {
                    return;
                }

                this.state = 0;
                GameScreen game = (GameScreen)GameApp.current;
                SlotBatchPass pass = new SlotBatchPass();
                // The pass is stored at index multisampleCount, which is then incremented. The
                // loop below runs once per registered pass but creates the ShockwaveEffect only if
                // none exists yet.
                RenderState2.preRenderPasses[RenderState2.multisampleCount++] = pass;
                GeometryData quadData = new GeometryData();
                // Two textured quads fill 8 vertices. The data is uploaded to a new GPU buffer,
                // and the local copy is released once the upload is done.
                quadData.allocate(8, 8194);
                quadData.addQuadTextured(0, 0f, 1f);
                quadData.addQuadTextured(4, 1f, 0f);
                RenderState2.quadBuffer = GlRenderer.createBuffer(8, 8194, false);
                RenderState2.quadBuffer.uploadRegion(quadData, 0, 0, 8);
                quadData.release();
                RenderState2.resizeTargets(GameApp.width, GameApp.height);
                int index = 0;
                while(index < RenderState2.multisampleCount) {
                    if(ShockwaveEffect.instance == null) {
                        ShockwaveEffect effect = new ShockwaveEffect();
                        ShockwaveEffect.instance = effect;
                    }

                    ++index;
                }

                MainMenuScreen mainMenu = new MainMenuScreen();
                game.setActivity(mainMenu);
                break;
            }
        }
    }

    /**
     * Disposes the previous image before loading, so at most one background is held at a time.
     */
    public final void loadBackground(int imageId, int fitMode, int fadeMode) {
        if(this.background != null) {
            this.background.dispose();
            this.background = null;
        }

        this.fitMode = fitMode;
        this.fadeMode = fadeMode;
        this.background = Assets.getImage(imageId);
        this.layoutBackground();
    }

    public final void startFade(int from, int to, int next) {
        this.state = 1;
        this.alphaFrom = from;
        this.alphaTo = to;
        this.stepCounter = 0;
        // Every fade lasts 15 ticks.
        this.stepLimit = 15;
        this.fadeNext = next;
    }

    public final void layoutBackground() {
        Sprite image = this.background;
        if(image == null) {
            return;
        }

        float imageWidth = image.width;
        float imageHeight = image.height;
        float screenWidth = GameApp.width;
        float screenHeight = GameApp.height;
        float scaleX = 1f;
        float scaleY = 1f;
        float x = 0f;
        float y = 0f;
        switch(this.fitMode) {
            case 0: {
                // unscaled, centered
                x = (screenWidth - imageWidth) / 2f;
                y = (screenHeight - imageHeight) / 2f;
                break;
            }
            case 1: {
                // stretched to the screen
                scaleX = screenWidth / imageWidth;
                scaleY = screenHeight / imageHeight;
                break;
            }
            case 2: {
                // covers the screen, aligned by the scaleMode flags
                scaleX = Math.max(screenWidth / imageWidth, screenHeight / imageHeight);
                scaleY = scaleX;
                float scaledWidth = imageWidth * scaleX;
                float scaledHeight = imageHeight * scaleX;
                int align = SplashActivity.scaleMode;
                if((align & 16) != 0) {
                    x = (screenWidth - scaledWidth) / 2f;
                }
                else if((align & 2) != 0) {
                    x = screenWidth - scaledWidth;
                }

                if((align & 32) != 0) {
                    y = (screenHeight - scaledHeight) / 2f;
                }
                else if((align & 8) != 0) {
                    y = screenHeight - scaledHeight;
                }

                break;
            }
            case 4: {
                // a third of the screen width, centered
                scaleX = screenWidth / (3f * imageWidth);
                scaleY = scaleX;
                x = (screenWidth - imageWidth * scaleX) / 2f;
                y = (screenHeight - imageHeight * scaleX) / 2f;
                break;
            }
            // Any other fit mode leaves the image unscaled at the origin.
            default: {
                break;
            }
        }

        Affine2 transform = this.viewport;
        transform.setScale(scaleX, scaleY);
        transform.tx = x;
        transform.ty = y;
    }

    @Override
    public final void onResume() {
        // Leaving the splash frees the background image.
        if(this.background != null) {
            this.background.dispose();
            this.background = null;
        }

        MainActivity activity = Platform.mainActivity;
    }
}
