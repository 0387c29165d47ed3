/*
 * Listens for input devices being added or removed and keeps a static bit mask of the device kinds
 * present. refreshDevices scans every device and ORs in bit 16 for physical devices with the 257
 * source bits and keyboard type 2, and bit 4 for those with the 8194 source bits. It notifies the
 * game loop only when the mask changes and the loop has started. Removal first frees the matching
 * gamepad slot in GamepadInput, then rescans.
 */
package mojo;

import android.hardware.input.InputManager;
import android.view.InputDevice;

public final class InputDeviceMonitor implements InputManager.InputDeviceListener {
    public static int lastDeviceMask;
    public boolean ignoreDevices;
    public InputManager inputManager;

    public final void refreshDevices() {
        int[] deviceIds = this.inputManager.getInputDeviceIds();
        int deviceFlags = 0;

        for(int i = 0; i < deviceIds.length; ++i) {
            int id = deviceIds[i];
            InputDevice device = this.inputManager.getInputDevice(id);
            if(device != null) {
                int flags = 0;
                if(!device.isVirtual()) {
                    int sources = device.getSources();
                    // With ignoreDevices set, no device contributes bits, so the mask becomes 0.
                    if(!this.ignoreDevices) {
                        if((sources & 257) == 257 && device.getKeyboardType() == 2) {
                            flags |= 16;
                        }

                        if((sources & 8194) == 8194) {
                            flags |= 4;
                        }
                    }
                }

                deviceFlags |= flags;
            }
        }

        if(lastDeviceMask != deviceFlags) {
            lastDeviceMask = deviceFlags;
            GameSurfaceView view = Platform.view;
            if(view.gameLoop.isStarted()) {
                view.gameLoop.configurationChanged();
            }
        }

    }

    @Override
    public final void onInputDeviceAdded(int deviceId) {
        this.refreshDevices();
    }

    @Override
    public final void onInputDeviceChanged(int deviceId) {
    }

    @Override
    public final void onInputDeviceRemoved(int deviceId) {
        GamepadInput gamepadInput = GamepadInput.instance;
        boolean removed = false;
        int[] deviceIds = GamepadInput.deviceIds;
        int usedSlots = GamepadInput.usedSlots;
        int slot = Integer.MIN_VALUE;
        // An id found in no slot leaves the result negative through its high bit, so nothing is
        // freed. Only the usedSlots bit is cleared; deviceIds keeps its old entry.
        if(usedSlots != 0) {
            for(int i = 0; i < 4; ++i) {
                if(deviceIds[i] == deviceId) {
                    slot = i;
                    break;
                }
            }
            if(slot < 0) {
                slot = Integer.numberOfTrailingZeros(~ usedSlots) | 0x80000000;
            }
        }

        if(slot >= 0) {
            removed = true;
            GamepadInput.usedSlots &= ~ (1 << slot);
        }

        if (removed) {
            gamepadInput.loop.configurationChanged();
        }

        this.refreshDevices();
    }
}
