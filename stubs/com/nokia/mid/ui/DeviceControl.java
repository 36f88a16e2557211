package com.nokia.mid.ui;

/**
 * Stand-in for the phone's vibrator (Nokia UI API, which no package serves): a device, so it
 * does nothing here.
 */
public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
