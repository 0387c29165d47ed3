/*
 * Hosts the game's GameSurfaceView; each lifecycle override delegates to a named method, and every
 * input dispatch is forwarded to the surface. setup runs from onCreate: it publishes the activity
 * and surface through Platform, flags TV-style devices, loads an API-specific SDK class by
 * reflection and prepares the window before the surface becomes content. Static flags are shared
 * with other classes, and awaitingResult, also set by DbCursorMapper, makes resumeApp skip one
 * billing restart. teardown closes the billing connection and ends the process.
 */
package net.brinevio.flt;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import app.billing.PlayBillingService;
import app.game2.GameScreen;
import app.games.signin.GamesSignInManager;

import com.android.billingclient.api.u_2;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.play_billing.q_2;

import common.MathUtil;

import java.util.concurrent.ExecutorService;

import mojo.GameSurfaceView;
import mojo.InputDeviceMonitor;
import mojo.Platform;
import mojo.SDK;

import signin.StatusResult;

/**
 * Wraps a {@link GameSurfaceView} and forwards lifecycle and input events.
 */
public class MainActivity extends Activity {
    public static boolean foreground; // set in onStart/onResume, cleared in onPause
    public static boolean started; // between onStart and onStop
    public static boolean isTv;
    /**
     * Set by handleActivityResult and by the review flow, and read and then cleared by resumeApp.
     */
    public static boolean awaitingResult;
    public GameSurfaceView surface;

    /**
     * Returns true whatever the surface does, so the event always counts as consumed; sendKey
     * instead passes on the surface's own result.
     */
    public final boolean sendGenericMotion(MotionEvent e) {
        surface.dispatchGenericMotionEvent(e);
        return true;
    }

    public final boolean sendKey(KeyEvent e) {
        return surface.dispatchKeyEvent(e);
    }

    public final boolean sendTouch(MotionEvent e) {
        surface.dispatchTouchEvent(e);
        return true;
    }

    public final boolean sendTrackball(MotionEvent e) {
        surface.dispatchTrackballEvent(e);
        return true;
    }

    /**
     * Called when the activity has detected the user's motion.
     *
     * @param e The motion event.
     */
    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent e) {
        return sendGenericMotion(e);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent e) {
        return sendKey(e);
    }

    /**
     * Called when the activity has detected the user's press of the
     * touchscreen.
     *
     * @param e The motion event.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent e) {
        return sendTouch(e);
    }

    @Override
    public final boolean dispatchTrackballEvent(MotionEvent e) {
        return sendTrackball(e);
    }

    public final void handleActivityResult(int code, int result, Intent data) {
        // Set before any branching, so every result, including ones passed to super, suppresses
        // the next billing reconnect.
        awaitingResult = true;

        var signIn = GamesSignInManager.instance;
        // Only codes 29461 and 29462 are handled here, and only while GamesSignInManager.instance
        // exists; anything else goes to the superclass.
        if (signIn != null && (code == 29461 || code == 29462)) {
            if (code == 29461) {
                var internalError = Status.h;
                StatusResult r;
                // No data means failure with internalError. With data, a missing account falls
                // back to the status extra or internalError, and a present account always pairs
                // with Status.f.
                if (data == null) {
                    r = new StatusResult(null, internalError);
                } else {
                    var status = (Status) data.getParcelableExtra("googleSignInStatus");
                    var account = (GoogleSignInAccount) data.getParcelableExtra("googleSignInAccount");
                    if (account == null) {
                        r = new StatusResult(null, status != null ? status : internalError);
                    } else {
                        r = new StatusResult(account, Status.f);
                    }
                }
                var statusCode = r.status.b;
                // Success needs both a status code of at most 0 and an account. Otherwise
                // onSignInFailed gets 3 for code 12501 and 2 for any other code.
                if (statusCode <= 0 && r.account != null) {
                    signIn.onSignedIn(r.account);
                } else {
                    signIn.onSignInFailed(statusCode == 12501 ? 3 : 2);
                }
            } else if (result == 10001) {
                signIn.clearSignIn();
            }
        } else {
            super.onActivityResult(code, result, data);
        }
    }

    public final void setup(Bundle bundle) {
        // Platform.activity is published before Platform.init and the SDK calls that follow.
        super.onCreate(bundle);
        Platform.activity = this;

        {
            // Any one check marks a TV: television UI mode, a leanback launcher category, or no
            // touchscreen feature. A touchscreen phone launched normally gets false.
            var uiModeService = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            var isTelevision = uiModeService != null && uiModeService.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
            var leanBack = getIntent().hasCategory("android.intent.category.LEANBACK_LAUNCHER");
            var noTouchSupport = !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            isTv = isTelevision || leanBack || noTouchSupport;
        }

        var api = SDK.apiLevel = Build.VERSION.SDK_INT;
        // API 33 (TIRAMISU) and above loads mojo.SDK33 by reflection, and lower levels load
        // mojo.SDK31. The level is also kept in SDK.apiLevel.
        var sdkClass = "mojo.SDK" + ((api >= Build.VERSION_CODES.TIRAMISU) ? "33" : "31");
        SDK sdk = null;
        try {
            sdk = (SDK) Class.forName(sdkClass).newInstance();
        } catch (Exception ex) {
        }
        SDK.instance = sdk;
        sdk.relaxStrictMode(this);
        Platform.init(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        var window = getWindow();
        var windowSdk = SDK.instance;
        window.setBackgroundDrawable(null);
        // requestFeature must come before setContentView, so the window is configured before the
        // surface is added. The attributes are adjusted by the SDK and written back.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        var attributes = window.getAttributes();
        windowSdk.applyWindowFlags(window, attributes);
        window.setAttributes(attributes);

        surface = new GameSurfaceView(this);
        Platform.view = surface;
        surface.attachWindow(window);
        setContentView(surface);
        SDK.instance.setImmersive(surface, true);
    }

    public final void teardown() {
        if (GameSurfaceView.started) {
            surface.toolkit.destroy();
        }
        var billing = PlayBillingService.instance;
        if (billing != null && billing.billingClient != null) {
            billing.billingClient.f.p(MathUtil.createEvent(12));
            try {
                if (billing.billingClient.d != null) {
                    billing.billingClient.d.q();
                }
                if (billing.billingClient.h != null) {
                    u_2 connection = billing.billingClient.h;
                    synchronized (connection.a) {
                        connection.c = null;
                        connection.b = true;
                    }
                }
                if (billing.billingClient.h != null && billing.billingClient.g != null) {
                    q_2.d("BillingClient", "Unbinding from service.");
                    billing.billingClient.e.unbindService(billing.billingClient.h);
                    billing.billingClient.h = null;
                }

                billing.billingClient.g = null;
                if (billing.billingClient.t != null) {
                    ExecutorService executor = billing.billingClient.t;
                    executor.shutdownNow();
                    billing.billingClient.t = null;
                }
            } catch (Exception ex) {
                q_2.f("BillingClient", "There was an exception while ending connection!", ex);
            } finally {
                // Placed in finally, so it runs even when a step above throws and the catch has
                // only logged the exception.
                billing.billingClient.a = 3;
            }
        }
        // System.exit(0) ends the whole process right after super.onDestroy.
        super.onDestroy();
        System.exit(0);
    }

    // onPause
    public final void suspendApp() {
        foreground = false;
        surface.pauseGame();
        super.onPause();
    }

    // onResume
    public final void resumeApp() {

        {
            var billing = PlayBillingService.instance;
            // After an activity result awaitingResult is true, so this resume skips reconnecting.
            // The flag is cleared below, so the following resume reconnects if a listener exists.
            if (billing != null && !awaitingResult && billing.hasAnyListener()) {
                billing.startConnection(false);
            }
        }

        foreground = true;

        InputDeviceMonitor monitor = GameSurfaceView.gamepadInfo;
        InputManager inputManager = monitor.inputManager;
        // Listener registration and the device refresh only happen when the monitor has an
        // InputManager.
        if (inputManager != null) {
            inputManager.registerInputDeviceListener(monitor, null);
            monitor.refreshDevices();
        }
        // When the surface is ready but the game is paused, surfaceChanged is replayed with format
        // 0 and the stored width and height.
        if (GameSurfaceView.surfaceReady && GameSurfaceView.paused) {
            surface.surfaceChanged(surface.holder, 0, surface.surfaceWidth, surface.surfaceHeight);
        }
        awaitingResult = false;
        super.onResume();
    }

    // onStart
    public final void startApp() {
        foreground = true;
        started = true;
        super.onStart();
    }

    // onStop
    public final void stopApp() {
        // Only started is cleared here; foreground is left for onPause to clear.
        started = false;
        super.onStop();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // A GameScreen is constructed, with no reference kept, before setup runs.
        new GameScreen();
        setup(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        teardown();
    }

    @Override
    public final void onPause() {
        suspendApp();
    }

    @Override
    public final void onResume() {
        resumeApp();
    }

    @Override
    public final void onStart() {
        startApp();
    }

    @Override
    public final void onStop() {
        stopApp();
    }
}
