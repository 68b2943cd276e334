// Stand-in for the handset's Vodafone v10 device API (a device): not game code.
// It keeps the on/off state of each device (4 is the vibrator).
package com.vodafone.v10.system.device;

public class DeviceControl {
    private static final DeviceControl control = new DeviceControl();
    private final boolean[] active = new boolean[16];

    public static DeviceControl getDefaultDeviceControl() {
        return control;
    }

    public boolean setDeviceActive(int device, boolean on) {
        active[device] = on;
        return true;
    }
}
