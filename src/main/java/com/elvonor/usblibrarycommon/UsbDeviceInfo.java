/*
 * Plain mutable holder filled by getUsbDeviceInfo: vendor and product ids, serial number, and each
 * interface's class, subclass, id and nested endpoint details.
 */
package com.elvonor.usblibrarycommon;

public class UsbDeviceInfo
{
    public static class UsbDeviceInterfaceInfo
    {
        public int iClass;
        public int subclass;
        public int number;
        public UsbDeviceEndpointInfo[] endpoints;
    }

    public static class UsbDeviceEndpointInfo
    {
        public int address;
        public int interval;
        public int maxPacketSize;
        public int endpointType;
    }

    public int vid;
    public int pid;
    public String serialNumber;
    public UsbDeviceInterfaceInfo[] interfaces;
}
