/*
 * Runs a game's per-frame loop on a worker and buffers input and events for it. Most input
 * callbacks store touch, key, text, gamepad, mouse or accelerometer data in fields and rings and
 * bump a change counter. nextFrame then runs, in order: due pre-frame events, buffered input sent
 * to the application's Activity, that Activity's tick, slot batch updates, a chain of
 * post-processing passes, and post-frame events. Events are pooled EventNode objects guarded by
 * one lock; pre-frame events sit in a heap ordered by due time on a frame clock, post-frame events
 * in a stack list. Worker lifecycle callbacks set up display state on start, save progress on
 * pause and forward to the toolkit.
 */
package mojo;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.android.billingclient.api.y_2;

import core.GameMatrices;
import app.game2.GameScreen;
import app.game2.GameUtils;

import game.entity.GameWorld;
import game.entity.GameWorld2;
import game.entity.NodeGraph;
import game.entity.PlayerShip;
import game.entity.ResourceSlot;
import game.entity.UnitSlots;

import app.game.GameActivity;

import locale.LocaleMatcher;

import util.MathUtil;

import net.brinevio.flt.MainActivity;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

import app.render.RenderPass;
import app.render.RenderState2;
import app.render.SlotBatchPass;

import app.config.StyleSheet;

import app.data.SplashActivity;

@Keep
@KeepClassMembers
public final class GameLoop extends ThreadedWorker {
  /**
   * Action codes carried as the event type by configurationChanged, displayChanged and
   * screenChanged, and switched on in runAction.
   */
  protected static final int ACTION_CONFIGURATION_CHANGED = 3;
  protected static final int ACTION_DISPLAY_CHANGED = 2;
  protected static final int ACTION_SCREEN_CHANGED = 1;
  /**
   * Values of appStage; nextFrame steps through PRE, INPUT, UPDATE, PAINT and POST in that order
   * and returns to NONE at the end, so other code can read which phase is running.
   */
  public static final int APPSTAGE_INPUT = 2;
  public static final int APPSTAGE_NONE = 0;
  public static final int APPSTAGE_PAINT = 4;
  public static final int APPSTAGE_POST = 5;
  public static final int APPSTAGE_PRE = 1;
  public static final int APPSTAGE_UPDATE = 3;
  /**
   * Offsets within one gamepad's block of GAMEPAD_STRIDE ints in gamepadData; gamepad n starts at
   * n * 7, so with MAX_GAMEPADS 4 the ids 0 to 3 fit the 28-int array.
   */
  private static final int GAMEPAD_BUTTONS = 0;
  private static final int GAMEPAD_LT = 5;
  private static final int GAMEPAD_LX = 1;
  private static final int GAMEPAD_LY = 2;
  private static final int GAMEPAD_RT = 6;
  private static final int GAMEPAD_RX = 3;
  private static final int GAMEPAD_RY = 4;
  private static final int GAMEPAD_STRIDE = 7;
  private static final int MAX_GAMEPADS = 4;
  /**
   * Text and key buffers are rings whose cursors wrap with a mask of size - 1, which only works
   * because these sizes are powers of two.
   */
  private static final int MAX_KEY_EVENTS = 16;
  private static final int MAX_TEXT_EVENTS = 64;
  private static final int MAX_TOUCHES = 16;
  public static int appStage;
  /**
   * Set by the constructor, so it holds the most recently constructed loop; workStart publishes it
   * as GameApp.gameLoop.
   */
  public static GameLoop instance;
  private int accelerometerChange;
  private int accelerometerX;
  private int accelerometerY;
  private int accelerometerZ;
  protected GameApp application;
  private EventNode eventsListPost;
  private int gamepadStateChange;
  /**
   * Bumped by each input callback except pointerScroll and pointerZoom; dispatchInput compares it
   * with inputChangeDispatched and skips all work when they match.
   */
  private int inputChange;
  private int inputChangeDispatched;
  private int keysCursor;
  private int keysDispatched;
  private int mouseButtons;
  private int mouseStateChange;
  protected int mouseX;
  protected int mouseY;
  private boolean paused;
  private float pointerScrollX;
  private float pointerScrollY;
  private int pointerTapState;
  private float pointerZoomDelta;
  private int textCursor;
  private int textDispatched;
  protected GameToolkit toolkit;
  /**
   * Bit n is set while touch pointer n is down; volatile, so a write from another thread is
   * visible to dispatchInput.
   */
  private volatile int touchState;
  /**
   * touchState as last reported to the Activity; dispatchInput compares against it to tell down,
   * move and up apart.
   */
  private int touchStateDispatched;
  private final int[] touchX = new int[MAX_TOUCHES];
  private final int[] touchY = new int[MAX_TOUCHES];
  private final int[] keysBuffer = new int[MAX_KEY_EVENTS];
  private final char[] textBuffer = new char[MAX_TEXT_EVENTS];
  private final int[] gamepadData = new int[MAX_GAMEPADS * GAMEPAD_STRIDE];
  /**
   * Scratch array for the six axis values of one gamepad, reused for each gamepad dispatched.
   */
  private final int[] gamepadAxis = new int[GAMEPAD_STRIDE + 1];
  /**
   * Guards EventNode.freeList, eventsListPost and eventsQueuePre, which both the posting methods
   * and the frame's dispatch touch.
   */
  private final SignalLock eventsLock = new SignalLock();
  private final TimerQueue eventsQueuePre = new TimerQueue();
  private final RunnableCallback runnableCallback = new RunnableCallback();
  private final ActionCallback actionCallback = new ActionCallback();

  /**
   * Sets only the buttons word and marks the gamepad's change bit, so dispatchInput resends it
   * with the axis values last stored.
   */
  public void gamepadChanged(int gamepadId, int state) {
    gamepadData[gamepadId * GAMEPAD_STRIDE + GAMEPAD_BUTTONS] = state;
    gamepadStateChange |= 1 << gamepadId;
    inputChange++;
  }

  public void textEntry(char ch) {
    int cursor = textCursor;
    textBuffer[cursor] = ch;
    textCursor = (cursor + 1) & (MAX_TEXT_EVENTS - 1);
    inputChange++;
  }

  public void gamepadChanged(int gamepadId, int lx, int ly, int rx, int ry,
      int lt, int rt, int btns) {
    int base = gamepadId * GAMEPAD_STRIDE;
    gamepadData[base + GAMEPAD_BUTTONS] = btns;
    gamepadData[base + GAMEPAD_LX] = lx;
    gamepadData[base + GAMEPAD_LY] = ly;
    gamepadData[base + GAMEPAD_RX] = rx;
    gamepadData[base + GAMEPAD_RY] = ry;
    gamepadData[base + GAMEPAD_LT] = lt;
    gamepadData[base + GAMEPAD_RT] = rt;
    gamepadStateChange |= 1 << gamepadId;
    inputChange++;
  }

  public void textEntry(String text) {
    // At most 64 characters are copied, one ring's worth, and the whole string counts as a single
    // inputChange bump.
    int count = Math.min(text.length(), MAX_TEXT_EVENTS);
    for (int i = 0; i < count; i++) {
      char ch = text.charAt(i);
      int cursor = textCursor;
      textBuffer[cursor] = ch;
      textCursor = (cursor + 1) & (MAX_TEXT_EVENTS - 1);
    }
    inputChange++;
  }

  public GameLoop() {
    instance = this;
  }

  /**
   * Walks a list linked through next, handing each node's type and payload to its target. Each
   * node is cleared and pushed back on the free list before its handler runs, with its fields and
   * successor read first, so a handler that posts new events can reuse the node without breaking
   * the walk.
   */
  private void dispatchEvents(EventNode node) {
    EventNode next;
    while (node != null) {
      int type = node.type;
      Object payload = node.payload;
      EventDispatcher target = node.target;
      next = node.next;
      node.type = 0;
      node.time = 0;
      node.payload = null;
      node.target = null;
      // Only the free list push is locked; the handler runs outside the lock so it can call
      // preFrameEvent or postFrameEvent, which take the same lock.
      eventsLock.lock();
      node.freeNext = EventNode.freeList;
      EventNode.freeList = node;
      eventsLock.unlock();
      target.dispatchEvent(type, payload);
      node = next;
    }
  }

  /**
   * postFrameEvent pushes onto the head through postNext, so the list is newest first; relinking
   * through next reverses it, e.g. events posted A, B, C are stored C, B, A and dispatched A, B,
   * C. The list is detached under the lock, so events posted during dispatch wait for the next
   * frame.
   */
  private void dispatchPostEvents() {
    if (eventsListPost == null) {
      return;
    }
    eventsLock.lock();
    EventNode src = eventsListPost;
    EventNode reversed = null;
    while (src != null) {
      src.next = reversed;
      EventNode next = src.postNext;
      reversed = src;
      src = next;
    }
    eventsListPost = null;
    eventsLock.unlock();
    dispatchEvents(reversed);
  }

  private void dispatchPreEvents() {
    if (eventsQueuePre.size == 0) {
      return;
    }
    eventsLock.lock();
    // The frame clock, advanced by GameApp.scaleMode at the end of each nextFrame; preFrameEvent
    // stamps due times on the same clock.
    int now = GameApp.sdkLevel;
    // Nodes returned by pollDue for this clock value are chained through next in the order
    // returned until it gives null, then dispatched after the lock is released.
    EventNode head = eventsQueuePre.pollDue(now);
    EventNode tail = head;
    if (head != null) {
      EventNode next = eventsQueuePre.pollDue(now);
      while (next != null) {
        tail.next = next;
        EventNode following = eventsQueuePre.pollDue(now);
        tail = next;
        next = following;
      }
      tail.next = null;
    }
    eventsLock.unlock();
    dispatchEvents(head);
  }

  public void accelerometerChanged(int x, int y, int z) {
    accelerometerX = x;
    accelerometerY = y;
    accelerometerZ = z;
    // Records the counter value at which the reading changed.
    accelerometerChange = ++inputChange;
  }

  public void configurationChanged() {
    preFrameEvent(0, actionCallback, ACTION_CONFIGURATION_CHANGED, null);
  }

  public void create(GameToolkit toolkit) {
    this.toolkit = toolkit;
  }

  /**
   * Sends buffered input to the Activity once per frame: touches, then gamepads whose change bit
   * is set, then a pending tap, then queued key presses and releases. Returns at once if no
   * callback has bumped inputChange since the last call.
   */
  public final void dispatchInput() {
    int dispatchedChange = inputChangeDispatched;
    int change = inputChange;
    if (change == dispatchedChange) {
      return;
    }
    inputChangeDispatched = change;
    GameApp app = application;
    int state = touchState;
    int prevState = touchStateDispatched;
    int combined = prevState | state;
    if (combined != 0) {
      int[] xs = touchX;
      int[] ys = touchY;
      Activity host = app.activity;
      // When handleInput returns true it has taken the touch change and the pointer callbacks
      // below are skipped, but touchStateDispatched is still updated.
      if (!host.handleInput(prevState, state, xs, ys)) {
        int diff = prevState ^ state;
        int combinedBits = prevState | state;
        // With one pointer involved, going down calls onPointerDown, staying down calls
        // onPointerMove, and lifting calls onPointerUp, each at that pointer's last position.
        if (Integer.bitCount(combinedBits) == 1) {
          Activity host2 = app.activity;
          if (state != 0) {
            int idx = Integer.numberOfTrailingZeros(state);
            int x = xs[idx];
            int y = ys[idx];
            if (prevState == 0) {
              host2.onPointerDown(x, y);
            } else {
              host2.onPointerMove(x, y);
            }
          } else {
            int idx = Integer.numberOfTrailingZeros(diff);
            int x = xs[idx];
            int y = ys[idx];
            app.activity.onPointerUp(x, y);
          }
        } else if ((diff & ~state) != 0) {
          Activity host2 = app.activity;
          if (state == 0) {
            int idx = Integer.numberOfTrailingZeros(diff);
            int x = xs[idx];
            int y = ys[idx];
            host2.onPointerUp(x, y);
          } else if (Integer.bitCount(state) == 1) {
            int idx = Integer.numberOfTrailingZeros(state);
            int x = xs[idx];
            int y = ys[idx];
            host2.onPointerMove(x, y);
          }
        } else {
          int combinedAll = (diff & state);
          if (combinedAll != 0) {
            Activity host2 = app.activity;
            int idx = Integer.numberOfTrailingZeros(combinedAll);
            int x = xs[idx];
            int y = ys[idx];
            host2.onPointerMove(x, y);
          }
        }
      }
      // Skipped when no pointer was down before or now, so idle frames leave it alone.
      touchStateDispatched = state;
    }
    int gamepadChanges = gamepadStateChange;
    if (gamepadChanges != 0) {
      gamepadStateChange = 0;
      int[] data = gamepadData;
      int[] gamepad = gamepadAxis;
      while (gamepadChanges != 0) {
        // Isolates the lowest set bit, e.g. 0b0110 gives 0b0010 for gamepad 1, then clears it, so
        // each changed gamepad is visited once, lowest id first.
        int bit = gamepadChanges & -gamepadChanges;
        gamepadChanges &= ~bit;
        int index = Integer.numberOfTrailingZeros(bit);
        int base = index * GAMEPAD_STRIDE;
        int buttons = data[base + GAMEPAD_BUTTONS];
        // axes are passed packed from index 0, without the buttons slot
        gamepad[0] = data[base + GAMEPAD_LX];
        gamepad[1] = data[base + GAMEPAD_LY];
        gamepad[2] = data[base + GAMEPAD_RX];
        gamepad[3] = data[base + GAMEPAD_RY];
        gamepad[4] = data[base + GAMEPAD_LT];
        gamepad[5] = data[base + GAMEPAD_RT];
        // Each gamepad's flags live in app.pointers at slot 8 + id; the Activity computes new
        // flags from the old ones, the buttons and axes, they are stored, and updateFlags receives
        // both old and new.
        int flagIndex = index + 8;
        int[] pointerState = app.pointers;
        int currentFlags = pointerState[flagIndex];
        Activity host = app.activity;
        int newFlags = pointerState[flagIndex] = host.computeInputState(index,
            currentFlags, buttons, gamepad);
        app.activity.updateFlags(index, currentFlags, newFlags, gamepad);
      }
    }
    int tap = pointerTapState;
    if (tap != 0) {
      pointerTapState = 0;
      // Unpacks the value from pointerTap: low 16 bits are x, the rest y. A tap is delivered as a
      // down immediately followed by an up at the same point.
      int x = tap & 0xFFFF;
      int y = tap >> 16;
      app.activity.onPointerDown(x, y);
      app.activity.onPointerUp(x, y);
    }
    // Key events between keysDispatched and keysCursor are replayed in order; positive codes are
    // presses sent to onFlagSet, others releases sent to onFlagCleared, both on channel 1 with the
    // code passed through mapKeyCode.
    int cursor = keysCursor;
    int dispatched = keysDispatched;
    if (dispatched != cursor) {
      int[] keys = keysBuffer;
      while (dispatched != cursor) {
        int code = keys[dispatched];
        if (code > 0) {
          Activity host = app.activity;
          int mapped = host.mapKeyCode(code);
          app.activity.onFlagSet(1, mapped);
        } else {
          Activity host = app.activity;
          // Strips the release bit set by keyReleased before mapping.
          int mapped = host.mapKeyCode(code & 0x7fffffff);
          app.activity.onFlagCleared(1, mapped);
        }
        dispatched = (dispatched + 1) & (MAX_KEY_EVENTS - 1);
      }
      keysDispatched = dispatched;
    }
  }

  public void displayChanged() {
    preFrameEvent(0, actionCallback, ACTION_DISPLAY_CHANGED, null);
  }

  public void invokeLater(Base base) {
    preFrameEvent(0, runnableCallback, 0, base);
  }

  public void keyPressed(int keyCode) {
    int[] buffer = keysBuffer;
    int cursor = keysCursor;
    buffer[cursor] = keyCode;
    keysCursor = (cursor + 1) & (MAX_KEY_EVENTS - 1);
    inputChange++;
  }

  public void keyReleased(int keyCode) {
    int[] buffer = keysBuffer;
    int cursor = keysCursor;
    // the high bit marks a release
    buffer[cursor] = keyCode | -2147483648;
    keysCursor = (cursor + 1) & (MAX_KEY_EVENTS - 1);
    inputChange++;
  }

  public void mouseChanged(int x, int y, int buttons) {
    mouseX = x;
    mouseY = y;
    mouseButtons = buttons;
    mouseStateChange = ++inputChange;
  }

  public final void nextFrame(long frameTimeNanos) {
    String label = GlRenderer.label;
    // Resets to the default framebuffer and a full-window viewport before any phase runs.
    y_2.currentFramebuffer = 0;
    GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, 0);
    GLES20.glViewport(0, 0, GameApp.width, GameApp.height);
    appStage = APPSTAGE_PRE;
    dispatchPreEvents();
    appStage = APPSTAGE_INPUT;
    dispatchInput();
    appStage = APPSTAGE_UPDATE;
    GameScreen activity = (GameScreen) application;
    Activity delegate = activity.activity;
    delegate.onTick();
    int postCount = 0;
    int i = 0;
    // Advances each pre-render pass with flag 1 as a slot batch: for each active slot, slot[0]
    // moves by slot[2] times the camera step, unless the end tick in slot[6] has been reached, in
    // which case the slot is dropped from activeMask. Flag 2 is then set while any slot stays
    // active, and passes carrying flag 2 become this frame's post passes.
    while (i < RenderState2.multisampleCount) {
      RenderPass pass = RenderState2.preRenderPasses[i];
      if ((pass.flags & 1) != 0) {
        SlotBatchPass batch = (SlotBatchPass) pass;
        float step = GameWorld2.cameraStepX;
        int tick = GameWorld.currentTick;
        int mask = batch.activeMask;
        while (mask != 0) {
          int bit = mask & -mask;
          int clearBit = ~bit;
          mask &= clearBit;
          // each slot holds 8 floats
          int idx = MathUtil.bitIndex(bit - 1) * 8;
          float[] slots = batch.slots;
          if (tick >= (int) slots[idx + 6]) {
            float end = slots[idx + 5];
            batch.activeMask &= clearBit;
            continue;
          }
          float vx = slots[idx + 2];
          slots[idx] = vx * step + slots[idx];
        }
        boolean active = batch.activeMask != 0;
        // Sets flag 2 when slots remain and clears it otherwise, leaving the other flag bits as
        // they were.
        batch.flags = (active ? 2 : 0) | batch.flags & ~2;
        if ((pass.flags & 2) != 0) {
          RenderState2.postRenderPasses[postCount] = pass;
          postCount++;
        }
      }
      i++;
    }
    // Number of post passes this frame; zero means the scene draws straight to the screen.
    RenderState2.bufferCount = postCount;
    appStage = APPSTAGE_PAINT;
    GameScreen screen = (GameScreen) application;
    // With post passes the scene is drawn into the primary offscreen framebuffer instead of the
    // screen, so the passes can read it as primaryTarget.
    if (RenderState2.bufferCount != 0) {
      GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER,
          y_2.currentFramebuffer =
              ((Framebuffer) RenderState2.primaryFbo.b).id);
    }
    screen.activity.onEnter();
    int passes = RenderState2.bufferCount;
    if (passes != 0) {
      // Depth function and blend preset are set for the full-screen passes; the previous blend
      // preset is restored afterwards.
      GlRenderer.setDepthFunc(-1);
      int prevPreset = GlRenderer.blendPreset;
      GlRenderer.setBlendPreset(0);
      y_2 fboA = RenderState2.primaryFbo;
      y_2 fboB = RenderState2.secondaryFbo;
      Texture texA = RenderState2.primaryTarget;
      Texture texB = RenderState2.secondaryTarget;
      // Passes run from the highest index down; each reads the texture written last, then the two
      // target pairs swap. For three passes: pass 2 reads primaryTarget into the secondary
      // framebuffer, pass 1 reads secondaryTarget into the primary one, and pass 0 reads
      // primaryTarget onto the screen.
      int remaining = passes - 1;
      RenderPass[] post;
      // ping-pong between the two offscreen targets, the first pass draws to the screen
      while (true) {
        post = RenderState2.postRenderPasses;
        if (remaining <= 0) {
          break;
        }
        GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER,
            y_2.currentFramebuffer = ((Framebuffer) fboB.b).id);
        post[remaining].render(texA);
        remaining--;
        y_2 fbo = fboB;
        fboB = fboA;
        fboA = fbo;
        Texture tex = texB;
        texB = texA;
        texA = tex;
      }
      RenderPass last = post[0];
      y_2.currentFramebuffer = 0;
      GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, 0);
      GLES20.glViewport(0, 0, GameApp.width, GameApp.height);
      last.render(texA);
      GlRenderer.setBlendPreset(prevPreset);
      GlRenderer.pending = GlRenderer.currentProgram;
    }
    appStage = APPSTAGE_POST;
    dispatchPostEvents();
    appStage = APPSTAGE_NONE;
    GameApp app = application;
    // Counts finished frames; runAction copies it into resizeFrame.
    GameApp.pointerFrame++;
    // Advances the frame clock on which preFrameEvent delays and dispatchPreEvents due times are
    // measured, so delayMs counts in these steps.
    GameApp.sdkLevel += GameApp.scaleMode;
    Activity delegate2 = app.activity;
    delegate2.onStart();
  }

  /**
   * Accumulates scroll deltas without bumping inputChange.
   */
  public void pointerScroll(float dx, float dy) {
    pointerScrollX += dx;
    pointerScrollY += dy;
  }

  public void pointerTap(int x, int y) {
    // Packs x into the low 16 bits and y above them, e.g. x 100 and y 200 give 100 + 200 * 65536 =
    // 13107300; only the latest tap before dispatch is kept.
    pointerTapState = x | (y << 16);
    inputChange++;
  }

  public void pointerZoom(float delta) {
    pointerZoomDelta += delta;
  }

  /**
   * Pushes a pooled node onto the post-frame list, to be dispatched in posting order after the
   * frame is painted; no due time is used, so every such event runs at the end of the next frame.
   */
  public void postFrameEvent(EventDispatcher target, int type,
      Object payload) {
    eventsLock.lock();
    EventNode node = EventNode.freeList;
    if (node != null) {
      EventNode.freeList = node.freeNext;
      node.freeNext = null;
    } else {
      node = new EventNode();
    }
    node.type = type;
    node.payload = payload;
    node.target = target;
    node.postNext = eventsListPost;
    eventsListPost = node;
    eventsLock.unlock();
  }

  /**
   * Schedules an event for the start of the first frame whose clock reaches now + delayMs. Nodes
   * come from the shared free list or are allocated new, and are inserted into a 1-based binary
   * min-heap on time.
   */
  public void preFrameEvent(int delayMs, EventDispatcher target, int type,
      Object payload) {
    eventsLock.lock();
    EventNode node = EventNode.freeList;
    if (node != null) {
      EventNode.freeList = node.freeNext;
      node.freeNext = null;
    } else {
      node = new EventNode();
    }
    node.type = type;
    node.payload = payload;
    node.target = target;
    node.time = GameApp.sdkLevel + delayMs;
    TimerQueue queue = eventsQueuePre;
    int size = ++queue.size;
    EventNode[] heap = queue.heap;
    // Index 0 is unused, so the array is doubled as soon as size reaches its length, keeping
    // heap[size] in range.
    if (size >= heap.length) {
      EventNode[] grown = new EventNode[heap.length * 2];
      int length = heap.length;
      MainActivity mainActivity = Platform.activity;
      System.arraycopy(heap, 0, grown, 0, length);
      queue.heap = grown;
    }

    queue.heap[queue.size] = node;

    // sift the new node up the heap by due time
    for (int heapSize = queue.size; heapSize > 1; heapSize >>= 1) {
      EventNode cur = queue.heap[heapSize];
      EventNode parent = queue.heap[heapSize >> 1];
      int lead = parent.time;
      int time = cur.time;
      // Compares by subtraction rather than with <, so order stays right if the int clock wraps,
      // as long as times differ by less than 2^31. Stops once the parent is due no later than the
      // new node, so with equal times the earlier node stays on top.
      if (lead - time <= 0) {
        break;
      }

      queue.heap[heapSize >> 1] = cur;
      queue.heap[heapSize] = parent;
    }

    eventsLock.unlock();
  }

  /**
   * Runs the work scheduled by screenChanged, displayChanged and configurationChanged, from
   * dispatchPreEvents at the start of a frame.
   */
  public void runAction(int action) {
    int width;
    int height;
    GameApp app;
    switch (action) {
      case ACTION_SCREEN_CHANGED:
        toolkit.configureSurface();
        app = application;
        width = GameApp.width;
        height = GameApp.height;
        GameScreen screen = (GameScreen) app;
        GameApp.width = width;
        GameApp.height = height;
        // Keeps the base aspect: for a base of 1280 by 720 and a width of 1920, ratio is 0.6667
        // and scaledHeight is round(720 / 0.6667) = 1080.
        float ratio = (float) GameApp.baseWidth / width;
        GameApp.scaledHeight = Math.round(GameApp.baseHeight / ratio);
        GameApp.resetProjection();
        Rect2 viewport = Clipping.viewport;
        viewport.left = 0;
        viewport.top = 0;
        viewport.width = width;
        viewport.height = height;
        // The buffer is allocated only while frameCount is zero; later resizes keep it.
        if (GameApp.frameCount == 0) {
          String label = GlRenderer.label;
          GameApp.frameCount = MathUtil.allocate(GameApp.width * GameApp.height, label);
        }
        GameApp.resizeFrame = GameApp.pointerFrame;
        screen.activity.onViewportChanged(width, height);
        // Offscreen targets are resized only once they have been set up.
        if (RenderState2.quadBuffer != null) {
          RenderState2.resizeTargets(width, height);
        }
        break;
      case ACTION_DISPLAY_CHANGED:
        toolkit.configurePacing();
        break;
      case ACTION_CONFIGURATION_CHANGED:
        toolkit.updateConfiguration();
        app = application;
        app.configurationChanged();
    }

  }

  @Override
  public void runLoop() {
    toolkit.gameloopRun();
  }

  public void screenChanged() {
    preFrameEvent(0, actionCallback, ACTION_SCREEN_CHANGED, null);
  }

  /**
   * Marks every pointer up without touching positions, so dispatchInput reports onPointerUp for
   * the lowest pointer that was down, at its last position.
   */
  public void touchCancel() {
    touchState = 0;
    ++inputChange;
  }

  /**
   * Replaces pointer id's bit with down, which is shifted in unmasked, so down must be 0 or 1; id
   * also indexes the 16-entry position arrays.
   */
  public void touchChanged(int id, int x, int y, int down) {
    touchX[id] = x;
    touchY[id] = y;
    int bit = 1 << id;
    int flagValue = down << id;
    touchState = touchState & ~bit | flagValue;
    ++inputChange;
  }

  /**
   * Sets GameApp.ready first, so the pause path can take the level-save branch, and pauses only
   * when not already paused, so progress is saved once.
   */
  @Override
  public void workDestroy() {
    GameApp.ready = true;
    if (!paused) {
      workPause();
    }
  }

  /**
   * Saves progress when the loaded screen goes to the background and the app is not already
   * paused. In game state 1 the save is only marked dirty. In state 3, once ready, the pending
   * action is stored and the save marked dirty, except for outcomes 1 and 4, or, outside outcomes
   * 1 to 4, when the weaker of the first two active players has at least 75 percent health. A
   * started screen is then saved and uploaded.
   */
  @Override
  public void workPause() {
    boolean autoSave = true;
    paused = true;
    GameScreen screen = (GameScreen) application;
    Activity activity = screen.activity;
    activity.setActive(true);
    if (screen.loaded && !GameApp.paused) {
      GameActivity game = GameActivity.instance;
      switch (game.gameState) {
        case 1:
          game.markSaveDirty();
          break;
        case 3:
          if (GameApp.ready) {
            GameWorld2 world = GameWorld2.instance;
            switch (world.outcome) {
              case 1:
              case 4:
                autoSave = false;
                break;
              case 2:
              case 3:
                break;
              default:
                PlayerShip[] pads = world.activePlayers;
                float health = pads[0].healthPercent();
                // The cast truncates, so 74.9 counts as 74 and still allows the save.
                if ((int) (world.activePlayerCount > 1
                    ? Math.min(health, pads[1].healthPercent()) : health) >= 75) {
                  autoSave = false;
                }
            }

            if (autoSave) {
              NodeGraph playerState = game.playerState;
              ResourceSlot pending = game.pendingAction;
              UnitSlots nextNode = pending.nextNode;
              UnitSlots prevNode = pending.prevNode;
              short typeId = pending.imageRef.typeId;
              int frameCount = pending.frameCount;
              int page = nextNode.pageIndex;
              // Packs the pending action into one int: page in bits 0 to 7, the previous node's
              // page (0 without one) from bit 8, frameCount from bit 16 and typeId from bit 24;
              // e.g. page 3, previous 2, frameCount 5 and typeId 1 give 0x01050203.
              int mask = frameCount << 16 | typeId << 24
                  | (prevNode != null ? prevNode.pageIndex : 0) << 8 | page;
              playerState.bits.set(playerState.mask, mask);
            }

            game.markSaveDirty();
          }
          break;
        default:
          break;
      }

      if (screen.started) {
        screen.saveGame();
        screen.uploadSnapshot();
      }
    }

    toolkit.gameloopPause();
  }

  @Override
  public void workResume() {
    // Cleared here so a later workDestroy pauses and saves again.
    paused = false;
    toolkit.gameloopResume();
    application.onPause();
  }

  /**
   * Sets up the application once the toolkit's loop starts: recomputes scaled height, projection
   * and viewport as runAction does on a screen change, records the start time, registers global
   * instances and matrices, installs a suspended SplashActivity as the Activity, applies the
   * configuration, and calls notifyRunning only after all of that.
   */
  @Override
  public void workStart() {
    toolkit.gameloopStart();
    GameApp app = GameApp.current;
    application = app;
    MainActivity mainActivity = Platform.activity;
    System.nanoTime();
    int width = GameApp.width;
    int height = GameApp.height;
    GameApp.width = width;
    GameApp.height = height;
    float ratio = (float) GameApp.baseWidth / width;
    GameApp.scaledHeight = Math.round(GameApp.baseHeight / ratio);
    GameApp.resetProjection();
    int viewWidth = GameApp.width;
    int viewHeight = GameApp.height;
    Rect2 viewport = Clipping.viewport;
    viewport.left = 0;
    viewport.top = 0;
    viewport.width = viewWidth;
    viewport.height = viewHeight;
    // Reference point from which MathUtil measures elapsed time.
    MathUtil.startMillis = System.currentTimeMillis();
    if (GameApp.frameCount == 0) {
      String label = GlRenderer.label;
      GameApp.frameCount = MathUtil.allocate(GameApp.width * GameApp.height, label);
    }

    GameApp.gameLoop = instance;
    GameApp.platform = new FadeActivity();
    GameScreen.instance = (GameScreen) app;
    GameScreen.scrambler.reserve(64);
    SplashActivity.scaleMode = 33;
    LocaleMatcher.select(null, "streamer", 0, 8);
    float[] posData = GameMatrices.posData;
    GameUtils.setMatrix(GameUtils.posMatrix, posData);
    float[] viewData = GameMatrices.viewData;
    GameUtils.setMatrix(GameUtils.viewMatrix, viewData);
    float[] projData = GameMatrices.projData;
    GameUtils.setMatrix(GameUtils.projMatrix, projData);
    float[] worldData = GameMatrices.worldData;
    GameUtils.setMatrix(GameUtils.worldMatrix, worldData);
    float[] normalData = GameMatrices.normalData;
    GameUtils.setMatrix(GameUtils.normalMatrix, normalData);
    new StyleSheet();
    (app.activity = new SplashActivity()).setSuspended(true);
    app.configurationChanged();
    GameApp.orientation = 0;
    application.onPause();
    notifyRunning();
  }

  @Override
  public void workTransition(int prevState, int newState) {
    toolkit.gameloopTransition(prevState, newState);
  }

}
