/*
 * Assigns physical controllers to up to four slots as their input events arrive. registerDevice
 * checks the device's source bits and motion ranges and derives a controller type from a packed
 * vendor/product key looked up in deviceTable, or from the vendor alone. It then claims the first
 * free bit in usedSlots, records the device id in deviceIds and stores the combined capability
 * bits for that slot in axisValues. Each new registration calls loop.configurationChanged.
 * InputDeviceMonitor clears slot bits in usedSlots when devices are removed.
 */
package mojo;

import android.view.InputDevice;
import android.view.InputEvent;

public final class GamepadInput {
   public static final byte[] buttonStates = new byte[128];
   public static final int[] axisValues = new int[4];
   public static final int[] deviceIds = new int[4];
   public static GamepadInput instance;
   /**
    * Bit mask of occupied slots: bit i set means slot i holds the device whose id is in
    * deviceIds[i].
    */
   public static int usedSlots;
   /**
    * Pairs of (vendor << 16 | product key, controller type), read as deviceTable[entry * 2] and
    * deviceTable[entry * 2 + 1] over 22 entries.
    */
   public static final int[] deviceTable = new int[]{88868292, 3, 88869324, 3, 88869792, 3, 88870118, 4, 88870386, 4, 355602444, 4, 73269969, 2, 73269981, 2, 73269984, 2, 73269987, 2, 73269994, 2, 73270013, 2, 73272064, 2, 73272069, 2, 550903809, 1, 272151392, 1, 156594704, 1, 92151817, 5, 685641989, 7, 685641990, 7, 685642050, 7, 685642242, 7};
   public GameLoop loop;
   public int deviceFlags;

   public final void registerDevice(InputEvent event) {
      // A value of 15 means all four slot bits are set, so no slot is left to assign.
      if(usedSlots != 15) {
         InputDevice device = event.getDevice();
         if(!device.isVirtual()) {
            int sources = device.getSources();
            // Each source test requires every bit of its mask, not just some of them.
            if((sources & 1025) == 1025) {
               int flags = 0;
               if((sources & 513) == 513) {
                  flags = 1024;
               }

               if((sources & 16777232) == 16777232) {
                  InputDevice.MotionRange usedFlags = device.getMotionRange(15);
                  InputDevice.MotionRange row1 = device.getMotionRange(0);
                  InputDevice.MotionRange deviceInfo = device.getMotionRange(11);
                  if(usedFlags != null) {
                     flags |= 1024;
                  }

                  if(row1 != null) {
                     flags |= 2048;
                  }

                  if(deviceInfo != null) {
                     flags |= 4096;
                  }
               }

               // 6144 is 2048 | 4096, so motion ranges 0 and 11 must both exist; range 15 alone
               // does not qualify a device.
               if((flags & 6144) == 6144) {
                  int vendorAndProduct = device.getVendorId();
                  int deviceId = device.getProductId();
                  // For example, vendor 1 and product 2 give the key 65538 (0x00010002).
                  int deviceHash = vendorAndProduct << 16 | deviceId;
                  // Controller type from the known device table, else guessed from the vendor
                  int controllerType;
                  int entry = 0;
                  while(true) {
                     if(entry >= 22) {
                        // Reached only after all 22 pairs miss: vendor 1356 maps to type 3, vendor
                        // 1118 to type 2, and any other vendor to 0.
                        controllerType = vendorAndProduct == 1356 ? 3 : vendorAndProduct == 1118 ? 2 : 0;
                        break;
                     }
                     if(deviceHash == deviceTable[entry * 2 + 0]) {
                        controllerType = deviceTable[entry * 2 + 1];
                        break;
                     }
                     ++entry;
                  }

                  // Types are at most 7, so the type bit stays below 1024 and never overlaps
                  // flags; type 3 with flags 6144 gives 8 | 6144 = 6152.
                  int capabilities = 1 << controllerType | flags;
                  int id = device.getId();
                  int slots = usedSlots;
                  // Non-negative: slot already holding this device; negative: high bit plus first free slot
                  int lookup = Integer.MIN_VALUE;
                  // With no slots in use, lookup stays at Integer.MIN_VALUE, whose low byte is 0,
                  // so slot 0 is taken.
                  if(slots != 0) {
                     int i = 0;
                     while(true) {
                        if(i >= 4) {
                           // First zero bit of usedSlots: with usedSlots 0b0101, ~usedSlots has
                           // one trailing zero, giving slot 1; the earlier check against 15 keeps
                           // it below 4.
                           lookup = 0x80000000 | Integer.numberOfTrailingZeros(~slots);
                           break;
                        }
                        if(deviceIds[i] == id) {
                           lookup = i;
                           break;
                        }
                        ++i;
                     }
                  }

                  int slot;
                  // A non-negative lookup means this device id already has a slot, so it is not
                  // registered twice and no change is reported.
                  if(lookup < 0 && (slot = lookup & 255) < 4) {
                     usedSlots |= 1 << slot;
                     deviceIds[slot] = id;
                  } else {
                     slot = -1;
                  }

                  if(slot == -1) {
                     return;
                  }

                  // configurationChanged is reached only after a slot has been newly filled.
                  axisValues[slot] = capabilities;
                  this.loop.configurationChanged();
               }
            }

         }
      }
   }
}
