/*
 * Holds screen-level state in the stateFlags bits 1 (active), 2 (suspended), 4 (visible) and 8
 * (focused). Each setter acts only on a real transition and then calls the matching empty hook.
 * Input arrives either as raw key codes through mapKeyCode or as stick values through
 * computeInputState, which turns them into direction bits 9 to 12. Bit changes are reported one
 * bit at a time by dispatchFlagChanges and configurationChanged. Clearing flag 2 goes back to the
 * parent activity, or shuts the app down when there is none.
 */
package mojo;

import net.brinevio.flt.MainActivity;

import mojo.audio.SoundManager;

import proguard.annotation.Keep;

@Keep
public class Activity extends PoolNode {

	public int stateFlags = 1;

	public int configBits;

	public int peakLevel;

	public int lastConfig;

	public Activity parent;

	// Dead zone of +-15698 on each axis; on a diagonal only the dominant axis is kept
	public static int computeZoneMask(int x, int y, int bitL, int bitR, int bitT, int bitB) {
		int bits;
		if (x > 15698) {
			bits = 1 << bitR;
		} else if (x >= -15698) {
			// Inside the dead zone the axis counts as zero, so it loses any diagonal comparison.
			x = 0;
			bits = 0;
		} else {
			x = -x;
			bits = 1 << bitL;
		}

		if (y > 15698) {
			bits |= 1 << bitB;
		} else if (y >= -15698) {
			y = 0;
		} else {
			y = -y;
			bits |= 1 << bitT;
		}

		int maskY = (1 << bitB) | (1 << bitT);
		int maskX = (1 << bitR) | (1 << bitL);

		// When both axes are set, the larger magnitude wins and a tie keeps the Y bits. Example: x
		// 20000 and y -30000 with bits 11, 12, 9, 10 set bits 12 and 9; since 20000 is not above
		// 30000, only bit 9 is returned.
		return (bits & maskY) != 0 && (bits & maskX) != 0
				? bits & ((x > y) ? maskX : maskY)
				: bits;
	}

	public static int edgeBits(int l, int r) {
		// (12000 - v) >> 31 is -1 only when v exceeds 12000, so bit 7 marks l above 12000 and bit
		// 8 marks r; e.g. l 13000 and r 5000 give 128.
		return (((12000 - l) >> 31) & 1) << 7 | 0
				| (((12000 - r) >> 31) & 1) << 8;
	}

	public int computeInputState(int axisPair, int actionMode, int rightTrigger, int[] stateBuffer) {
		int mX = stateBuffer[0];
		int mY = stateBuffer[1];

		// Entries 0 and 1 take priority; entries 2 and 3 are used only when both of the first two
		// are zero.
		if (mX == 0 && mY == 0) {
			mX = stateBuffer[2];
			mY = stateBuffer[3];
		}

		// Left, right, top and bottom map to bits 11, 12, 9 and 10, the same numbers mapKeyCode
		// gives A, D, W and S.
		int mask = computeZoneMask(mX, mY, 11, 12, 9, 10);
		int fResult = rightTrigger | mask | edgeBits(stateBuffer[4], stateBuffer[5]);
		// Bit 3 is copied to bit 13 and bit 4 to bit 2. The mask 0xFFFFFFE7 then clears both
		// source bits, so these copies must run first.
		fResult |= (((fResult >> 3) & 1) << 13);
		fResult |= ((fResult >> 4) & 1) << 2;

		fResult &= 0xFFFFFFE7;

		return fResult;
	}

	public int mapKeyCode(int raw) {
		// Only the low byte is matched; an unmatched code is returned whole, high bits included.
		// Codes 97 to 100 map to the same values as W, S, A and D.
		switch (raw & 0xFF) {
			case 87: // W
				raw = 9;
				break;
			case 83: // S
				raw = 10;
				break;
			case 65: // A
				raw = 11;
				break;
			case 68: // D
				raw = 12;
				break;
			case 126:
				raw = 1;
				break;
			case 106:
				raw = 13;
				break;
			case 96:
				raw = 2;
				break;
			case 97:
				raw = 9;
				break;
			case 98:
				raw = 10;
				break;
			case 99:
				raw = 11;
				break;
			case 100:
				raw = 12;
				break;
			default:
				break;
		}
		return raw;
	}

	public void onFlagSet(int modeIdx, int flag) {
	}

	public void onFlagCleared(int modeIdx, int flag) {
		if (flag == 2) {
			this.goBack();
		}
	}

	/**
	 * With no parent, this mutes music and effects and finishes the platform activity. Otherwise
	 * it calls onResume on GameApp.current and switches it to the parent.
	 */
	public void goBack() {
		if (this.parent == null) {
			GameApp.ready = true;
			MainActivity activity = Platform.activity;
			SoundManager.setMusicVolume(0);
			SoundManager.setEffectVolume(0);
			GameApp.ready = true;
			Platform.activity.finish();
		} else {
			GameApp.current.onResume();
			GameApp.current.setActivity(this.parent);
		}
	}

	public final void setActive(boolean active) {
		int oldFlags = this.stateFlags;
		boolean isActive = (oldFlags & 1) != 0;
		if (isActive == active) {
			return;
		}

		if (active) {
			this.stateFlags = oldFlags | 1;
			this.onActivate();
		} else {
			// -2 clears only bit 0. Leaving the active state also raises peakLevel to
			// GameApp.flags when that is larger and reports the viewport size, then syncs the
			// configuration.
			this.stateFlags = oldFlags & -2;
			this.onDeactivate();
			int flags = GameApp.flags;
			if (flags > this.peakLevel) {
				this.peakLevel = flags;
				this.onViewportChanged(GameApp.width, GameApp.height);
			}
			this.syncConfiguration();
		}
	}

	public final void setFocused(boolean focused) {
		int flags = this.stateFlags;
		boolean isFocused = (flags & 8) != 0;
		if (isFocused != focused) {
			if (focused) {
				this.stateFlags = flags | 8;
				this.onFocusGained();
			} else {
				this.stateFlags = flags & -9;
				this.onFocusLost();
			}
		}
	}

	/**
	 * Sets up the shared fade activity from GameApp.platform to go from this activity to
	 * childAdded, fading 0 to 255 over getDefaultSize(true), which is 240 unless overridden. It
	 * returns that fade activity, not childAdded.
	 */
	public Activity attachTo(Activity childAdded) {
		FadeActivity fadeScreen = GameApp.platform;
		fadeScreen.source = this;
		fadeScreen.target = childAdded;
		this.setActive(true);
		fadeScreen.source.setVisible(false);
		fadeScreen.state = 1;
		fadeScreen.duration = fadeScreen.source.getDefaultSize(true);
		fadeScreen.setup(fadeScreen.source, 0, 255, 1);
		return fadeScreen;
	}

	public final void setSuspended(boolean suspended) {
		int flags = this.stateFlags;
		boolean isSuspended = (flags & 2) != 0;
		if (isSuspended != suspended) {
			if (suspended) {
				this.stateFlags = flags | 2;
				this.onSuspend();
				MainActivity activity = Platform.activity;
			} else {
				this.stateFlags = flags & -3;
				this.onResume();
			}
		}
	}

	public boolean handleInput(int axisState, int eventType, int[] modifiers, int[] pairs) {
		return false;
	}

	public void onStart() {
	}

	public void onTick() {
	}

	public void configurationChanged() {
		// Bits 16 to 19 of Platform.flags hold the configuration state compared against
		// configBits.
		int stateBitmask = (Platform.flags >> 16) & 0xF;
		int changedMask = this.configBits ^ stateBitmask;
		while (changedMask != 0) {
			// -m & m isolates the lowest set bit, and bitCount(bit - 1) gives its index. E.g.
			// going from configBits 0b0101 to 0b0110 changes 0b0011, so bit 0 reports cleared and
			// bit 1 calls onConfigBitSet(1).
			int bitVal = -changedMask & changedMask;
			changedMask &= ~bitVal;
			int pos = Integer.bitCount(bitVal - 1);
			if ((bitVal & stateBitmask) != 0) {
				this.onConfigBitSet(pos);
			} else {
				this.onConfigBitCleared();
			}
		}
		this.configBits = stateBitmask;
	}

	public final void syncConfiguration() {
		int flags = GameApp.orientation;
		// Runs only when GameApp.orientation has grown past the last value seen; an equal or
		// smaller value is ignored.
		if (flags > this.lastConfig) {
			this.lastConfig = flags;
			this.configurationChanged();
		}
	}

	public final void dispatchFlagChanges(int modeIdx, int flags, int flagsMask) {
		// flags is the old state and flagsMask the new one. Each changed bit that is set in
		// flagsMask calls onFlagSet, otherwise onFlagCleared, lowest bit first.
		int diff = flags ^ flagsMask;
		while (diff != 0) {
			int bitVal = -diff & diff;
			diff &= ~bitVal;
			int pos = Integer.bitCount(bitVal - 1);
			if ((bitVal & flagsMask) != 0) {
				this.onFlagSet(modeIdx, pos);
			} else {
				this.onFlagCleared(modeIdx, pos);
			}
		}
	}

	public void updateFlags(int modeIdx, int flags, int flagsMask, int[] prevAxisCoords) {
		// Mode indices are shifted up by 8 before dispatch.
		this.dispatchFlagChanges(modeIdx + 8, flags, flagsMask);
	}

	public void onShow() {
	}

	public final void setVisible(boolean visible) {
		int flags = this.stateFlags;
		boolean isVisible = (flags & 4) != 0;
		if (isVisible != visible) {
			if (visible) {
				this.stateFlags = flags | 4;
				this.onShow();
			} else {
				this.stateFlags = flags & -5;
				this.onHide();
			}
		}
	}

	public void onHide() {
	}

	public void onEnter() {
	}

	public void onConfigBitSet(int p) {
	}

	public void onConfigBitCleared() {
	}

	public int getDefaultSize(boolean z) {
		return 240;
	}

	public void onDeactivate() {
	}

	public void onResume() {
	}

	public void onActivate() {
	}

	public void onSuspend() {
	}

	public void onFocusGained() {
	}

	public void onFocusLost() {
	}

	public void onChildAdded(Activity activity) {
	}

	public void onChildRemoved(Activity activity) {
	}

	public void onViewportChanged(int width, int height) {
	}

	public void onPointerMove(int x, int y) {
	}

	public void onPointerDown(int x, int y) {
	}

	public void onPointerUp(int x, int y) {
	}

}
