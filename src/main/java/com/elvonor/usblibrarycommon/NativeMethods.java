/*
 * Declares the native entry point that receives USB device names from Java.
 */
package com.elvonor.usblibrarycommon;

public class NativeMethods
{
    public static native void usbDeviceChanged(String deviceName);
}
