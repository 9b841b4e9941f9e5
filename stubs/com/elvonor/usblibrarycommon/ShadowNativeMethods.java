package com.elvonor.usblibrarycommon;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the calling program's native library behind NativeMethods, as a Robolectric
 * shadow: records, in order, each device name that it is told has changed, until a caller clears
 * the list.
 */
@Implements(NativeMethods.class)
public class ShadowNativeMethods {
    private static final List<String> sChangedDevices = new ArrayList<>();

    @Implementation
    protected static void usbDeviceChanged(String deviceName) {
        sChangedDevices.add(deviceName);
    }

    public static List<String> changedDevices() {
        return sChangedDevices;
    }
}
