/*
 * Hosts the game on an Android surface and turns platform input into engine calls. attachWindow
 * creates the Toolkit, takes its GameLoop, fills the gamepad button table and registers surface,
 * display and focus callbacks, so it must run before any event arrives. The surface callbacks
 * start the toolkit on the first size report, pause it when the surface goes away and resume it on
 * a later size report, using the static started, paused and surfaceReady flags. Keys, joystick
 * axes, touches and the trackball become engine key codes, button bits, 16.16 axis values and
 * surface-pixel coordinates before reaching the GameLoop.
 */
package mojo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import net.brinevio.flt.MainActivity;

public final class GameSurfaceView extends SurfaceView
        implements SurfaceHolder.Callback, DisplayManager.DisplayListener {

    public static final InputDeviceMonitor gamepadInfo = new InputDeviceMonitor();
    public static final GamepadInput gamepadState = new GamepadInput();
    public static boolean hasFocus;
    public static boolean paused;
    public static boolean started;
    public static boolean surfaceReady;

    public SurfaceHolder holder;
    public int surfaceWidth;
    public int surfaceHeight;
    /**
     * Surface pixels per view pixel on each axis, applied to every touch coordinate.
     */
    public float scaleX;
    public float scaleY;
    /**
     * pointerFrame captured at the last ACTION_DOWN; touchX and touchY hold that touch's position
     * in surface pixels, and a release tests them to detect a tap.
     */
    public int activePointer = -1;
    public int touchX;
    public int touchY;

    public Toolkit toolkit;
    public GameLoop gameLoop;

    public GameSurfaceView(Context context) {
        super(context);
    }

    public void setOverscan(boolean enabled) {
    }

    public void setRefreshRateTarget(int percent) {
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    /**
     * The GameLoop is taken from the new Toolkit before create is called, and RGB_565 is requested
     * only below API level 9. Gamepad devices are ignored on screens whose smallest width is under
     * 600 dp.
     */
    public void attachWindow(Window window) {
        toolkit = new Toolkit();
        gameLoop = toolkit.gameLoop;
        toolkit.create(this);

        setKeepScreenOn(true);

        holder = getHolder();
        holder.addCallback(this);

        if(SDK.apiLevel < 9) {
            holder.setFormat(PixelFormat.RGB_565);
        }

        gamepadInfo.inputManager = (InputManager) Platform.activity.getSystemService(Context.INPUT_SERVICE);
        gamepadInfo.ignoreDevices = Platform.configuration.smallestScreenWidthDp < 600;

        GamepadInput.instance = gamepadState;
        gamepadState.loop = GameLoop.instance;

        // Maps Android key codes to engine button indices, the same numbers mapKeyCode uses for
        // back, menu and the d-pad; BACK and SELECT share 2, and MENU and START share 1. Every
        // entry sits below 128, because the lookups send higher codes to slot 0.
        byte[] keys = GamepadInput.buttonStates;
        keys[KeyEvent.KEYCODE_BACK] = 2;
        keys[KeyEvent.KEYCODE_MENU] = 1;
        keys[KeyEvent.KEYCODE_DPAD_LEFT] = 11;
        keys[KeyEvent.KEYCODE_DPAD_RIGHT] = 12;
        keys[KeyEvent.KEYCODE_DPAD_UP] = 9;
        keys[KeyEvent.KEYCODE_DPAD_DOWN] = 10;
        keys[KeyEvent.KEYCODE_DPAD_CENTER] = 13;

        keys[KeyEvent.KEYCODE_BUTTON_SELECT] = 2;
        keys[KeyEvent.KEYCODE_BUTTON_START] = 1;
        keys[KeyEvent.KEYCODE_BUTTON_A] = 3;
        keys[KeyEvent.KEYCODE_BUTTON_B] = 4;
        keys[KeyEvent.KEYCODE_BUTTON_X] = 5;
        keys[KeyEvent.KEYCODE_BUTTON_Y] = 6;
        keys[KeyEvent.KEYCODE_BUTTON_L1] = 7;
        keys[KeyEvent.KEYCODE_BUTTON_R1] = 8;
        keys[KeyEvent.KEYCODE_BUTTON_THUMBL] = 18;
        keys[KeyEvent.KEYCODE_BUTTON_THUMBR] = 23;

        DisplayManager manager = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        // A null handler delivers display callbacks on the calling thread's looper.
        manager.registerDisplayListener(this, null);

        // Focusable in touch mode too, so key events still reach this view after the screen is
        // touched.
        setFocusable(true);
        setFocusedByDefault(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * The device listener is always unregistered, but the toolkit is paused only once, only after
     * start, and only while the surface exists with a nonzero width. GameApp.paused copies
     * MainActivity.awaitingResult, so it becomes true here only when a result is awaited.
     */
    public void pauseGame() {
        if(gamepadInfo.inputManager != null) {
            gamepadInfo.inputManager.unregisterInputDeviceListener(gamepadInfo);
        }
        if(started && !paused && surfaceReady && surfaceWidth != 0) {
            paused = true;
            boolean awaiting = MainActivity.awaitingResult;
            GameApp.paused = awaiting;
            toolkit.pause();
        }
    }

    @Override
    @SuppressWarnings("NonAtomicOperationOnVolatileField")
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Gamepad key events are always consumed; button bits change only when Platform.flags has
        // the 8 bit set.
        if((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {

            GamepadInput instance = gamepadState;
            if((Platform.flags & 8) != 0) {
                // Key codes of 128 and above fall back to slot 0
                byte index = GamepadInput.buttonStates[keyCode & keyCode - 128 >> 31];
                // An entry of 0 means no mapping and becomes -1, while positive entries pass
                // through. Example: BUTTON_A is 96, and 96 - 128 is negative, so the mask keeps
                // 96. The table gives 3, so bit 3 (value 8) is set in deviceFlags.
                int button = index | index - 1 >> 31;
                if(button != -1) {
                    int flags = instance.deviceFlags = 1 << button | instance.deviceFlags;
                    instance.loop.gamepadChanged(0, flags);
                }
            }
            return true;
        }

        // While Platform.paused is set, a printable character goes to text entry and the key is
        // still mapped below.
        if(Platform.paused) {
            int ch = event.getUnicodeChar();
            if(ch != 0) {
                gameLoop.textEntry((char) ch);
            }
        }

        // Auto-repeats are consumed without a second keyPressed.
        if(event.getRepeatCount() > 0) {
            return true;
        }

        // Unmapped keys return false, leaving the event unconsumed.
        keyCode = mapKeyCode(keyCode, event);
        if(keyCode == -1) {
            return false;
        }

        gameLoop.keyPressed(keyCode);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
            GamepadInput instance = gamepadState;
            // The device is registered on release, not on press, and repeats are not filtered
            // here.
            instance.registerDevice(event);

            if((Platform.flags & 8) != 0) {
                byte index = GamepadInput.buttonStates[keyCode & keyCode - 128 >> 31];
                int button = index | index - 1 >> 31;
                if(button != -1) {
                    int flags = instance.deviceFlags = ~(1 << button) & instance.deviceFlags;
                    instance.loop.gamepadChanged(0, flags);
                }
            }
            return true;
        }

        keyCode = mapKeyCode(keyCode, event);
        if(keyCode == -1) {
            return false;
        }

        gameLoop.keyReleased(keyCode);
        return true;
    }

    /**
     * Navigation keys get fixed codes with no modifier bits, and ENTER and DPAD_CENTER both give
     * 13. Other keys add 256 for Shift and 512 for Ctrl to their code. Example: Shift+C gives 256
     * | 'C' = 323, and Ctrl+5 gives 512 | '5' = 565. Keys outside these ranges give -1.
     */
    public static int mapKeyCode(int source, KeyEvent event) {

        switch(source) {
        case KeyEvent.KEYCODE_BACK:
            return 2;

        case KeyEvent.KEYCODE_TAB:
            return 110;

        case KeyEvent.KEYCODE_MENU:
            return 1;

        case KeyEvent.KEYCODE_FORWARD_DEL:
            return 108;

        case KeyEvent.KEYCODE_ENTER:
            return 13;

        case KeyEvent.KEYCODE_DEL:
            return 109;

        case KeyEvent.KEYCODE_DPAD_UP:
            return 9;

        case KeyEvent.KEYCODE_DPAD_DOWN:
            return 10;

        case KeyEvent.KEYCODE_DPAD_LEFT:
            return 11;

        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return 12;

        case KeyEvent.KEYCODE_DPAD_CENTER:
            return 13;
        }

        int metaState = event.getMetaState();
        int modifiers = ((metaState & KeyEvent.META_SHIFT_MASK) != 0 ? 256 : 0)
                | ((metaState & KeyEvent.META_CTRL_MASK) != 0 ? 512 : 0);

        if(source == KeyEvent.KEYCODE_SPACE) {
            return modifiers | 0x2c;
        }

        if(source == KeyEvent.KEYCODE_CLEAR) {
            return modifiers | 0x6c;
        }

        if(source == KeyEvent.KEYCODE_DEL) {
            return modifiers | 0x6d;
        }

        if(source >= KeyEvent.KEYCODE_A && source <= KeyEvent.KEYCODE_Z) {
            return modifiers | (source - KeyEvent.KEYCODE_A + 'A');
        }

        if(source >= KeyEvent.KEYCODE_0 && source <= KeyEvent.KEYCODE_9) {
            return modifiers | (source - KeyEvent.KEYCODE_0 + '0');
        }

        return -1;
    }

    /**
     * ACTION_MULTIPLE passes its character string to text entry, and that action and any other
     * unhandled one are reported as consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch(event.getAction()) {
        case KeyEvent.ACTION_DOWN:
            return onKeyDown(event.getKeyCode(), event);

        case KeyEvent.ACTION_UP:
            return onKeyUp(event.getKeyCode(), event);
        case KeyEvent.ACTION_MULTIPLE:
            gameLoop.textEntry(event.getCharacters());
            break;
        }

        return true;
    }

    /**
     * Only joystick moves are handled, yet every generic motion event is consumed. Each trigger
     * takes the larger of its trigger axis and the brake or gas axis.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {

        if((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && event.getAction() == MotionEvent.ACTION_MOVE) {

            GamepadInput instance = gamepadState;

            float x = event.getAxisValue(MotionEvent.AXIS_X);
            float y = event.getAxisValue(MotionEvent.AXIS_Y);

            float z = event.getAxisValue(MotionEvent.AXIS_Z);
            float rz = event.getAxisValue(MotionEvent.AXIS_RZ);

            float l2 = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
            float r2 = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);

            l2 = Math.max(l2, event.getAxisValue(MotionEvent.AXIS_BRAKE));
            r2 = Math.max(r2, event.getAxisValue(MotionEvent.AXIS_GAS));

            int hatXButton = 0;
            int hatYButton = 0;
            // With the 8 bit of Platform.flags clear, a stick tilted past 0.6 only registers the
            // device, and no values reach the game. With the bit set, hat axes past 0.5 become
            // d-pad indices 11 or 12 and 9 or 10.
            if((Platform.flags & 8) != 0) {
                float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
                float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

                if(hatX < -0.5f) {
                    hatXButton = 11;
                } else if(hatX > 0.5f) {
                    hatXButton = 12;
                }

                if(hatY < -0.5f) {
                    hatYButton = 9;
                } else if(hatY > 0.5f) {
                    hatYButton = 10;
                }

            } else {

                // Only register the device on significant stick movement

                if(Math.max(Math.abs(x), Math.abs(y)) > 0.6f
                        || Math.max(Math.abs(z), Math.abs(rz)) > 0.6f) {
                    instance.registerDevice(event);
                }
                return true;
            }

            // 0x1e00 covers bits 9 to 12, the d-pad indices, so the previous hat state is cleared
            // before the new one is set while other buttons keep their bits.
            instance.deviceFlags = (1 << hatXButton)
                    | (1 << hatYButton)
                    | (instance.deviceFlags & ~0x1e00);

            // Axes become 16.16 fixed point, so 1.0 is 65536.
            int fx1 = (int) (x * 65536f);
            int fy1 = (int) (y * 65536f);
            int fx2 = (int) (z * 65536f);
            int fy2 = (int) (rz * 65536f);
            int fl = (int) (l2 * 65536f);
            int fr = (int) (r2 * 65536f);

            // Values within the dead zone are masked to zero
            int threshold = 16000;

            int intensity = Math.max(Math.abs(fx1), Math.abs(fy1));
            // (threshold - intensity) >> 31 is -1 above the threshold and 0 otherwise, so both
            // axes of a stick survive or drop together. An x of 0.2 gives 13107, under 16000, so
            // that stick reads 0,0; an x of 0.5 gives 32768 and is kept. An intensity of exactly
            // 16000 is zeroed.
            fx1 &= threshold - intensity >> 31;
            fy1 &= threshold - intensity >> 31;
            intensity = Math.max(Math.abs(fx2), Math.abs(fy2));
            fx2 &= threshold - intensity >> 31;
            fy2 &= threshold - intensity >> 31;

            threshold = 5000;
            // Triggers use the same mask with a lower threshold of 5000, about 0.08 of full
            // travel.
            fl &= threshold - fl >> 31;
            fr &= threshold - fr >> 31;

            instance.loop.gamepadChanged(0, fx1, fy1, fx2, fy2, fl, fr, instance.deviceFlags);
            return true;
        }
        return true;
    }

    /**
     * A move reports every pointer with state 1. Other actions, except up and cancel, report only
     * the acting pointer; up and cancel drop all touches and may fire a tap.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        int stopDragging;
        int action = event.getAction();
        int actionMasked = action & 0xff;
        GameLoop target = gameLoop;

        if(actionMasked == MotionEvent.ACTION_MOVE) {
            int count = event.getPointerCount();
            for(int i = 0; i < count; ++i) {
                float x = event.getX(i);
                float y = event.getY(i);
                int pointerId = event.getPointerId(i);

                // Ids are kept to 0..15, and coordinates become surface pixels rounded by adding
                // 0.5 before truncation.
                pointerId &= 0x0f;
                x = x * scaleX + 0.5f;
                y = y * scaleY + 0.5f;

                target.touchChanged(pointerId, (int) x, (int) y, 1);
            }
            return true;
        }

        if(actionMasked != MotionEvent.ACTION_UP
                && actionMasked != MotionEvent.ACTION_CANCEL) {
            int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            float x = event.getX(pointerIndex);
            float y = event.getY(pointerIndex);
            int pointerId = event.getPointerId(pointerIndex);

            pointerId &= 0x0f;
            x = x * scaleX + 0.5f;
            y = y * scaleY + 0.5f;

            int newAction = actionMasked >> 2;
            // Gives 1 for pressing and 0 for lifting. ACTION_DOWN 0 gives 0^0^1 = 1. POINTER_DOWN
            // 5 gives 5^1^1 = 5, which is odd, so 1. POINTER_UP 6 gives 6^1^1 = 6, which is even,
            // so 0.
            stopDragging = (actionMasked ^ newAction ^ 1) & 1;
            target.touchChanged(pointerId, (int) x, (int) y, stopDragging);
            if(actionMasked == MotionEvent.ACTION_DOWN) {
                activePointer = GameApp.pointerFrame;
                touchX = (int) x;
                touchY = (int) y;
            }
        } else {
            target.touchCancel();

            // A tap fires only if GameApp.pointerFrame has not moved since the ACTION_DOWN, and it
            // reuses the down position; the release position is not sent.
            int currentFrame = GameApp.pointerFrame;
            if(activePointer == currentFrame) {
                target.pointerTap(touchX, touchY);
            }
        }
        return true;
    }

    /**
     * A trackball press acts as key 13, the same code as Enter, and its relative motion becomes a
     * scroll.
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {

        switch(event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            gameLoop.keyPressed(13);
            break;

        case MotionEvent.ACTION_UP:
            gameLoop.keyReleased(13);
            break;

        case MotionEvent.ACTION_MOVE:
            float x = event.getX();
            float y = event.getY();
            gameLoop.pointerScroll(x, y);
            break;
        }

        return true;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Same ratio that surfaceChanged computes; whichever of the two runs last sets the scale.
        scaleX = (float) surfaceWidth / w;
        scaleY = (float) surfaceHeight / h;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Platform.configuration = newConfig;
        // Changes that arrive before the loop starts are only stored.
        if(gameLoop.isStarted()) {
            gameLoop.configurationChanged();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Display display = getDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Smaller of the physical horizontal and vertical dots per inch.
        float density = Math.min(metrics.xdpi, metrics.ydpi);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(widthMeasureSpec);

        int height = MeasureSpec.getSize(heightMeasureSpec);
        int mode2 = MeasureSpec.getMode(heightMeasureSpec);

        // Mode 0 is UNSPECIFIED, which gets a 1280 by 720 default.
        if(mode == 0) {
            width = 1280;
        }

        if(mode2 == 0) {
            height = 720;
        }

        // The longer side always becomes the width, so a 720 by 1280 spec is measured as 1280 by
        // 720.
        int longSide = Math.max(width, height);
        height = Math.min(width, height);
        width = longSide;

        // When findSurface chooses a size, the surface buffer is fixed to it and scaled to the
        // view; otherwise the buffer follows the layout size.
        if(toolkit.findSurface(width, height, density)) {
            holder.setFixedSize(toolkit.surfaceWidth, toolkit.surfaceHeight);
        } else {
            holder.setSizeFromLayout();
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {

        if(changed) {
            SDK.instance.setGestureExclusionRects(this, left, top, right, bottom);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        GameSurfaceView.hasFocus = hasFocus;
        if(hasFocus) {
            SDK.instance.setImmersive(this, false);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;

        scaleX = (float) width / getWidth();
        scaleY = (float) height / getHeight();

        // The first size report only starts the toolkit. Later reports are ignored while the
        // activity is in the background; otherwise they resume a paused toolkit and then pass the
        // new size on.
        if(!started) {
            started = true;
            toolkit.start();
            return;
        }

        if(!MainActivity.foreground) {
            return;
        }

        // Resume from pause

        if(paused) {
            paused = false;
            toolkit.resume();
        }

        toolkit.surfaceChanged(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        Display display = getDisplay();
        if(display != null) {
            float f = display.getRefreshRate();
            // The refresh rate is rounded, so 59.94 Hz becomes 60.
            setRefreshRateTarget(Math.round(f));
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // pauseGame must run before surfaceReady is cleared, because it pauses only while the
        // surface is ready.
        pauseGame();
        surfaceReady = false;
    }

    @Override
    public void onDisplayChanged(int displayId) {
        Display display = getDisplay();
        if(display == null) {
            return;
        }
        // Only changes to the display showing this view reach a started loop.
        if(displayId != display.getDisplayId()) {
            return;
        }

        GameLoop target = gameLoop;
        if(target.isStarted()) {
            target.displayChanged();
        }
    }
}
