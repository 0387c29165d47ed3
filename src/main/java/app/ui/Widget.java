/*
 * Base of the UI widget tree. Each widget keeps short bounds, a parent Container and an optional
 * child; pointer and key input is forwarded to the child, and the widget handles input itself only
 * when it has no child. A press with no child runs updateActivity, which may set pressed. A
 * release then clears pressed through consumePress and, if the point is still inside the bounds,
 * dispatches eventType with null data. removeFromParent edits the parent's children array and may
 * clear the root Container2's focus, while attachToRoot hands that focus to this widget.
 */
package app.ui;

import mojo.EventDispatcher;
import mojo.GameApp;
import mojo.Platform;
import mojo.Rect2;

import net.brinevio.flt.MainActivity;

public abstract class Widget extends EventDispatcher {

	public static int instanceCount;

	/**
	 * Shared by every widget: getBounds overwrites and returns this one object, so a caller must
	 * copy its values before the next getBounds call on any widget.
	 */
	public static final Rect2 scratchRect = new Rect2();

	public static int selectedIndex = -1;

	/**
	 * Single shared drawer that pushBounds uses for every widget.
	 */
	public static final IndicatorWidget painter = new IndicatorWidget();

	public int lastActiveTime;

	public short left;

	public short top;

	public short width;

	public short height;

	public Container parent;

	public Widget next;

	public Widget child;

	public int eventType;

	public int lastTouchTime;

	public boolean pressed;

	/**
	 * Bit 0 is the enabled bit written by setEnabled. In updateActivity, bit 2 (value 4) skips the
	 * 72-unit wait, and bit 3 (value 8) or bit 0 makes the widget pressed.
	 */
	public int flags;

	public int state = 1;

	public boolean visible = true;

	public LayoutParams anchor = Style.DEFAULT;

	public final boolean isAttached() {
		return this.parent != null;
	}

	public final Rect2 getBounds() {
		Rect2 r = Widget.scratchRect;
		r.left = this.left;
		r.top = this.top;
		r.width = this.width;
		r.height = this.height;
		return r;
	}

	public final void pushBounds() {
		IndicatorWidget p = Widget.painter;
		p.drawIndicator(
				this.left,
				this.top,
				this.width,
				this.height,
				this.lastActiveTime,
				this.pressed);
	}

	public final void setEnabled(boolean enabled) {
		int flags = this.flags;
		int temp = enabled ? 1 : 0;
        // Replaces only bit 0 with the new value and keeps the rest; e.g. flags 0b1011 with
        // enabled false becomes 0b1010.
        this.flags = temp | flags & 0xFFFFFFFE;
	}

	/**
	 * Per-frame hook.
	 */
	public void onUpdate() {
	}

	/**
	 * Measure hook: writes the size wanted in x by y into params.left (width) and params.top
	 * (height), margins left out (Layout.measureChild adds them).
	 */
	public void paint(Rect2 params, int x, int y) {
	}

	public boolean testFlag(int flagIndex) {
		// 0x2000 is bit 13, so among indices below 31 only 13 returns true; 31 and above return
		// false.
		if (flagIndex < 31 && (1 << flagIndex & 0x2000) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Paint hook: draws the widget at its bounds.
	 */
	public void onRemoved() {
	}

	public void onBoundsChanged() {
	}

	public void onPointerDragged(int x, int y) {
		Widget child = this.child;
		if (child != null) {
			child.onPointerDragged(x, y);
		}
	}

	public void onPointerPressed(int x, int y) {
		Widget child = this.child;
		if (child != null) {
			child.onPointerPressed(x, y);
		} else {
			this.updateActivity();
		}
	}

	public void onPointerReleased(int x, int y) {
		Widget child = this.child;
		if (child != null) {
			child.onPointerReleased(x, y);
		} else {
			if (this.pressed) {
				this.consumePress();
				// pressed is already cleared at this point, so a release outside the bounds still
				// ends the press without firing the event.
				if (this.containsPoint(x, y)) {
					int serverTime = GameApp.sdkLevel;
					this.lastTouchTime = serverTime;
					this.dispatchEvent(this.eventType, null);
				}
			}
		}
	}

	/**
	 * Clears pressed, stamps lastTouchTime and returns the old pressed value. The stamp makes
	 * updateActivity ignore presses for the next 72 units of GameApp.sdkLevel unless flag bit 2 is
	 * set.
	 */
	public final boolean consumePress() {
		boolean wasPressed = this.pressed;
		this.pressed = false;
		this.lastTouchTime = GameApp.sdkLevel;
		return wasPressed;
	}

	public void keyPressed(int keyCode) {
		Widget child = this.child;
		if (child != null) {
			child.keyPressed(keyCode);
		} else {
			// Only key code 13 fires the widget's event; other codes do nothing when there is no
			// child.
			if (keyCode == 13) {
				this.dispatchEvent(this.eventType, null);
			}
		}
	}

	public void keyReleased(int keyCode) {
		Widget child = this.child;
		if (child != null) {
			child.keyReleased(keyCode);
		}
	}

	/**
	 * Hit test: the widget under the point, which lies inside this one.
	 */
	public Widget findTarget(int x, int y) {
		return this;
	}

	public void screenChanged() {
	}

	public final boolean containsPoint(int pointX, int pointY) {
		short myX = this.left;
		// Half-open test: left and top are inside, but left + width and top + height are not; with
		// left 10 and width 20, x from 10 to 29 hits.
		if (pointX >= myX && pointX < myX + this.width) {
			short myY = this.top;
			return pointY >= myY && pointY < myY + this.height;
		}
		return false;
	}

	/**
	 * Climbs to the topmost ancestor and, if it is a Container2, gives this widget focus;
	 * otherwise nothing happens.
	 */
	public final void attachToRoot() {
		Widget root = this;
		while (root.parent != null) {
			root = root.parent;
		}
		if (root instanceof Container2) {
			Container2 c = (Container2) root;
			c.setFocus(this);
		}
	}

	public final void removeFromParent() {
		Container parent = this.parent;
		if (parent == null) {
			return;
		}

		// Linear search; because of the break, only the first occurrence of this widget is
		// removed.
		for (int i = 0; i < parent.childCount; i++) {
			Widget childWidget = parent.children[i];
			if (this == childWidget) {
				parent.childCount--;
				if (i != parent.childCount) {
					MainActivity activity = Platform.activity;
					// Shifts the tail left over the removed slot; e.g. removing B from [A, B, C]
					// drops the count to 2 and moves C to index 1.
					System.arraycopy(parent.children, i + 1, parent.children, i, parent.childCount - i);
				}

				// The old last slot now holds a duplicate reference, so it is nulled.
				parent.children[parent.childCount] = null;
				childWidget.parent = null;

				// Walk to the root; clear its focus if the focused widget is no longer attached to it
				Container rootParent = parent;
				while (rootParent.parent != null) {
					rootParent = rootParent.parent;
				}
				if (rootParent instanceof Container2) {
					Container2 c = (Container2) rootParent;
					Widget activeCand = c.focused;
					// A top ancestor that is not a Container2 means the focused widget now sits in
					// a detached subtree.
					while (activeCand != null && activeCand.parent != null) {
						activeCand = activeCand.parent;
					}
					if (activeCand != null && !(activeCand instanceof Container2)) {
						c.setFocus(null);
					}
				}
				break;
			}
		}
	}

	/**
	 * Each value is narrowed to short, so anything outside -32768..32767 wraps; onBoundsChanged
	 * runs only after all four are stored.
	 */
	public void setBounds(int x, int y, int w, int h) {
		this.left = (short) x;
		this.top = (short) y;
		this.width = (short) w;
		this.height = (short) h;
		this.onBoundsChanged();
	}

	public final void updateActivity() {
		int now = GameApp.sdkLevel;
		int delta = now - this.lastTouchTime;
		// Example: with lastTouchTime 100 and now 150, delta is 50, so nothing changes unless bit
		// 2 is set; at now 172 the check passes.
		boolean shouldReset = (this.flags & 4) != 0 || delta >= 72;
		if (!shouldReset) {
			return;
		}

		boolean pressedState = (this.flags & 8) != 0 || (this.flags & 1) != 0;

		if (pressedState) {
			this.lastActiveTime = now;
		}
		// pressed becomes false when neither bit 3 nor bit 0 is set; lastActiveTime moves only
		// when pressed becomes true.
		this.pressed = pressedState;
	}
}
