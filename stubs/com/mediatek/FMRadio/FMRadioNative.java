/*
 * Stand-in for the FM chip's native bridge (a device this machine does not have). Every call
 * answers as a chip that opens, powers up and down, closes and supports RDS.
 */
package com.mediatek.FMRadio;

public class FMRadioNative {

    public static boolean opendev() {
        return true;
    }

    public static boolean closedev() {
        return true;
    }

    public static boolean powerup(float frequency) {
        return true;
    }

    public static boolean powerdown(int type) {
        return true;
    }

    public static boolean isRDSsupport() {
        return true;
    }
}
