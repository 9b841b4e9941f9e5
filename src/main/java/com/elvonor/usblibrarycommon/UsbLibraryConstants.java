/*
 * Holds the value openDevice returns when no descriptor could be obtained.
 */
package com.elvonor.usblibrarycommon;

public class UsbLibraryConstants
{
    public static final int INVALID_FILE_DESCRIPTOR = -1;

}
