package net.brinevio.flt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import mojo.GameApp;
import mojo.GameSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MainActivity under Robolectric as Android runs an app, and does the host's part only: the
 * lifecycle, the surface callbacks, and the input given in the system property flt.input (commands separated by
 * ';') or in the file named by flt.script. Commands: tap X Y | drag X1 Y1 X2 Y2 | press X Y (a finger put down
 * and held) | move X Y (the held finger moved) | release (the held finger lifted) | key NAME (a KeyEvent.KEYCODE_
 * name) | hold NAME FRAMES | back | home | wait FRAMES | result [tap|back] (see result) | quit. While a finger is
 * held, tap and drag use a second finger. It prints each change of the game's current screen and what the game
 * logs.
 * With flt.behind=true the run begins at the first step after the licence check (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameHost {
   static final int WIDTH = 1280, HEIGHT = 720;
   final PrintStream out = System.out;
   ActivityController<MainActivity> controller;
   public MainActivity activity;
   Class<?> screen;
   int loadStep = -1;
   /** For tests: whether the app ended its process (System.exit, which the host turns into ProcessEnded). */
   public boolean processEnded;
   long lastPoll;
   /** Where the finger that press put down is (x, y), or null while none is held. */
   float[] held;

   /** Thrown in place of ending the JVM when the game ends its process. */
   static final class ProcessEnded extends SecurityException {
      ProcessEnded(int status) {
         super("process ended with status " + status);
      }
   }

   @Test
   public void run() throws Exception {
      String script = System.getProperty("flt.script");
      String input = script != null ? Files.readString(Path.of(script)) : System.getProperty("flt.input", "");
      List<String> commands = new ArrayList<>(Arrays.asList(input.split("[;\n]")));
      commands.add("quit");
      try {
         host(commands);
      } finally {
         System.setSecurityManager(null);
      }
   }

   void host(List<String> commands) {
      start(Boolean.getBoolean("flt.behind"));
      if (System.getProperty("flt.pace") != null) {
         pace(Double.parseDouble(System.getProperty("flt.pace")));
      }
      if (activity.isFinishing()) {
         out.println("host: MainActivity finished itself; Android ends the app");
         end();
         return;
      }
      for (String command : commands) {
         if (!command.isBlank()) {
            out.println("host: " + command.trim());
         }
         if (!perform(command.trim().split("\\s+"))) {
            return;
         }
         if (activity.isFinishing()) {
            out.println("host: MainActivity finished itself; Android ends the app");
            end();
            return;
         }
      }
   }

   /** Creates, starts and resumes MainActivity, sends the surface callbacks and waits for the first frames. */
   public void start(boolean behindCheck) {
      ShadowLog.stream = out;
      // A new process starts with these flags clear; an earlier start in this JVM may have set them.
      GameSurfaceView.started = GameSurfaceView.paused = GameSurfaceView.surfaceReady = GameSurfaceView.hasFocus = false;
      MainActivity.foreground = MainActivity.started = MainActivity.awaitingResult = false;
      System.setSecurityManager(new SecurityManager() {
         @Override
         public void checkExit(int status) {
            throw new ProcessEnded(status);
         }

         @Override
         public void checkPermission(java.security.Permission perm) {
         }
      });
      // The device: a 1280x720 landscape screen at 160 dpi (Robolectric's default is a 320x470 px portrait phone).
      RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land-mdpi");
      controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
      activity = controller.get();
      GameSurfaceView view = activity.surface;
      view.layout(0, 0, WIDTH, HEIGHT);
      view.surfaceCreated(view.holder);
      // Android reports the size that the view fixed with holder.setFixedSize (the toolkit's surface), so that
      // touches scale from view to surface pixels.
      view.surfaceChanged(view.holder, 0, surfaceSize(view, "surfaceWidth"), surfaceSize(view, "surfaceHeight"));
      waitFrames(1, 20000);
      if (behindCheck && activity.isFinishing()) {
         out.println("host: the run begins at the first step after the licence check");
         shadowOf(activity).resetIsFinishing();
      }
   }

   /** Nanoseconds between two game frames while the host paces them (see pace); 0 lets them run free again. */
   public long paceNanos;

   /**
    * Paces the game loop as a display does (flt.pace=SPEED): under Robolectric its Choreographer sends the frames
    * back to back, so game time runs far ahead of real time. From now on each frame of the "gameloop" thread
    * starts no sooner than one game frame (GameApp.scaleMode ticks of 720 a second) after the last, divided by
    * speed (1 = real time); "wait FRAMES" then stays FRAMES/60 s of real time.
    */
   public void pace(double speed) {
      waitFrames(1, 20000);
      paceNanos = (long) (GameApp.scaleMode * 1e9 / 720 / speed);
      for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
         if (looper.getThread().getName().equals("gameloop")) {
            new android.os.Handler(looper).post(() -> android.view.Choreographer.getInstance().postFrameCallback(
                  new android.view.Choreographer.FrameCallback() {
                     long next = System.nanoTime();
                     int frame = GameApp.pointerFrame;

                     @Override
                     public void doFrame(long frameTimeNanos) {
                        // Only a frame that the game ran waits; the vsyncs that the toolkit skips pass at once.
                        if (GameApp.pointerFrame != frame && paceNanos != 0) {
                           frame = GameApp.pointerFrame;
                           next = Math.max(next + paceNanos, System.nanoTime() - paceNanos);
                           long sleep = next - System.nanoTime();
                           if (sleep > 0) {
                              try {
                                 Thread.sleep(sleep / 1000000, (int) (sleep % 1000000));
                              } catch (InterruptedException e) {
                                 return;
                              }
                           }
                        }
                        if (!activity.isFinishing()) {
                           android.view.Choreographer.getInstance().postFrameCallback(this);
                        }
                     }
                  }));
         }
      }
   }

   /** GameToolkit.surfaceWidth or surfaceHeight: the size that the view fixed with holder.setFixedSize. */
   static int surfaceSize(GameSurfaceView view, String name) {
      try {
         java.lang.reflect.Field field = mojo.GameToolkit.class.getDeclaredField(name);
         field.setAccessible(true);
         return field.getInt(view.toolkit);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   public boolean perform(String[] c) {
      switch (c[0]) {
         case "tap" -> {
            finger(MotionEvent.ACTION_DOWN, num(c[1]), num(c[2]));
            // A finger stays down for at least a frame: the game reads the touch state once a frame.
            waitFrames(1, 5000);
            finger(MotionEvent.ACTION_UP, num(c[1]), num(c[2]));
            waitFrames(2, 5000);
         }
         case "drag" -> {
            float x1 = num(c[1]), y1 = num(c[2]), x2 = num(c[3]), y2 = num(c[4]);
            finger(MotionEvent.ACTION_DOWN, x1, y1);
            for (int i = 1; i <= 8; i++) {
               waitFrames(1, 5000);
               finger(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
            }
            finger(MotionEvent.ACTION_UP, x2, y2);
            waitFrames(2, 5000);
         }
         case "press", "move", "release" -> {
            // press X Y puts a finger down and keeps it there, as a player steers; move X Y moves it, release
            // lifts it.
            if ((held == null) != c[0].equals("press")) {
               out.println(held == null ? "host: no finger is held" : "host: a finger is held already");
            } else if (c[0].equals("release")) {
               touch(MotionEvent.ACTION_UP, held[0], held[1]);
               held = null;
               waitFrames(2, 5000);
            } else {
               held = new float[] {num(c[1]), num(c[2])};
               touch(c[0].equals("press") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, held[0], held[1]);
               waitFrames(1, 5000);
            }
         }
         case "key", "back" -> {
            int code = c[0].equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.keyCodeFromString("KEYCODE_" + c[1]);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            waitFrames(2, 5000);
         }
         case "hold" -> {
            // hold NAME FRAMES: a key held down for that many frames, as a person steers.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + c[1]);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            waitFrames(Integer.parseInt(c[2]), 60000);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            waitFrames(2, 5000);
         }
         case "wait" -> waitFrames(Integer.parseInt(c[1]), 60000);
         case "result" -> result(c.length > 1 && c[1].equals("tap"));
         case "home" -> {
            // Home leaves the app (pause, stop); the player comes back to it a second later (restart, start, resume).
            controller.pause().stop();
            waitFrames(60, 1000);
            controller.restart().resume();
            waitFrames(2, 5000);
         }
         case "quit" -> {
            out.println("host: the app is finished");
            activity.finish();
            end();
            return false;
         }
         case "" -> {
         }
         default -> out.println("host: unknown command " + c[0]);
      }
      return true;
   }

   /**
    * Runs the activity that the app started for a result (the oldest one waiting) over MainActivity, which
    * Android pauses meanwhile; "result tap" clicks its screen (the sign-in screen's one button), "result" or
    * "result back" leaves it with Back. Its result then reaches MainActivity.onActivityResult, and MainActivity
    * resumes. Returns the activity that ran (null if none waited).
    */
   public android.app.Activity result(boolean tap) {
      ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      if (started == null) {
         out.println("host: no activity waits for a result");
         return null;
      }
      controller.pause();
      android.app.Activity shown;
      try {
         shown = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
               .asSubclass(android.app.Activity.class), started.intent).setup().get();
      } catch (ClassNotFoundException e) {
         throw new IllegalStateException(e);
      }
      View content = ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
      out.println("host: activity " + shown.getClass().getSimpleName() + " shows \""
            + (content instanceof TextView text ? text.getText().toString().trim().replace("\n", " | ") : "") + "\"");
      if (tap) {
         content.performClick();
      } else {
         shown.onBackPressed();
      }
      out.println("host: its result " + shadowOf(shown).getResultCode() + " goes to request " + started.requestCode);
      shadowOf(activity).receiveResult(started.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
      controller.resume();
      waitFrames(2, 5000);
      return shown;
   }

   void touch(int action, float x, float y) {
      long now = SystemClock.uptimeMillis();
      MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
      activity.dispatchTouchEvent(e);
      e.recycle();
   }

   /**
    * A touch of the finger that tap and drag use: the only one, or, while press holds a finger down (pointer id 0,
    * index 0), a second one (id 1, index 1), which Android reports with ACTION_POINTER_DOWN and ACTION_POINTER_UP
    * and, in a move, beside the held finger.
    */
   void finger(int action, float x, float y) {
      if (held == null) {
         touch(action, x, y);
         return;
      }
      if (action != MotionEvent.ACTION_MOVE) {
         action = (action == MotionEvent.ACTION_DOWN ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP)
               | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
      }
      MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
      MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
      for (int i = 0; i < 2; i++) {
         ids[i] = new MotionEvent.PointerProperties();
         ids[i].id = i;
         ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
         at[i] = new MotionEvent.PointerCoords();
         at[i].x = i == 0 ? held[0] : x;
         at[i].y = i == 0 ? held[1] : y;
      }
      long now = SystemClock.uptimeMillis();
      MotionEvent e = MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
      activity.dispatchTouchEvent(e);
      e.recycle();
   }

   /** For tests: runs the commands of one line such as "tap 100 200; wait 30" in turn. */
   public void perform(String line) {
      for (String command : line.split(";")) {
         perform(command.trim().split("\\s+"));
      }
   }

   /** For tests: finishes the app as the host does at the end, and gives the JVM its exit back. */
   public void close() {
      try {
         if (!activity.isDestroyed()) {
            activity.finish();
            end();
         }
      } finally {
         System.setSecurityManager(null);
      }
   }

   /** Pause, stop and destroy, as Android does once an activity has finished. */
   public void end() {
      try {
         controller.pause().stop().destroy();
      } catch (ProcessEnded e) {
         out.println("host: " + e.getMessage());
         processEnded = true;
      }
      poll();
   }

   /** Waits (at most 90 s) until the game reaches what is named, failing the test otherwise. */
   public void until(BooleanSupplier done, String what) {
      long end = System.currentTimeMillis() + 90000;
      while (!done.getAsBoolean()) {
         org.junit.Assert.assertTrue("waited for " + what + " on " + GameApp.current.activity,
               System.currentTimeMillis() < end);
         waitFrames(5, 5000);
      }
   }

   /** Whether the game's current screen is of that class. */
   public boolean on(Class<?> screen) {
      return screen.isInstance(GameApp.current.activity);
   }

   /** A gamepad with a stick (axes 0 and 11), as the game's input recognises one. */
   public static InputDevice gamepad() {
      return new InputDevice.Builder().setId(7).setName("pad").setVendorId(1118).setProductId(654)
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
            .addMotionRange(0, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
            .addMotionRange(11, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
   }

   /**
    * A press and release of a gamepad's button (Robolectric gives a key event its device only through the
    * shadow).
    */
   public void pad(InputDevice gamepad, int code) {
      for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
         long now = SystemClock.uptimeMillis();
         KeyEvent event = new KeyEvent(now, now, action, code, 0, 0, gamepad.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD);
         shadowOf(event).setDevice(gamepad);
         activity.dispatchKeyEvent(event);
         waitFrames(2, 5000);
      }
   }

   /**
    * Waits as long as the game loop's thread takes to run the given number of frames, and at least as long as
    * they last at 60 Hz (the frames come back to back here), running the UI thread's messages meanwhile.
    */
   public void waitFrames(int frames, long timeoutMs) {
      int target = GameApp.pointerFrame + (paceNanos == 0 ? frames : (int) Math.max(1, frames * 16666667L / paceNanos));
      long now = System.currentTimeMillis(), end = now + timeoutMs, least = now + frames * 1000L / 60;
      while ((GameApp.pointerFrame < target || System.currentTimeMillis() < least) && System.currentTimeMillis() < end
            && !activity.isFinishing()) {
         poll();
         try {
            Thread.sleep(2);
         } catch (InterruptedException e) {
            return;
         }
      }
      poll();
   }

   /** Runs what was posted to the UI thread and prints a change of the current screen. */
   public void poll() {
      // The UI thread's clock stands still unless it is advanced: it follows the real time.
      long real = System.nanoTime() / 1000000;
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(lastPoll == 0 ? 0 : real - lastPoll));
      lastPoll = real;
      GameApp app = GameApp.current;
      Class<?> now = app == null || app.activity == null ? null : app.activity.getClass();
      if (now != screen) {
         screen = now;
         out.println("host: screen " + (now == null ? "none" : now.getName()));
      }
      if (app instanceof app.game2.GameScreen game && game.loadStep != loadStep) {
         loadStep = game.loadStep;
         out.println("host: loader step " + loadStep);
      }
   }

   static float num(String s) {
      return Float.parseFloat(s);
   }
}
