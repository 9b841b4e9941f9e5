/*
 * Defines the operations each USB backend supplies (listing, monitoring, and opening or closing by
 * device path) and keeps the Context they share. Its one concrete method, getUsbDeviceInfo, looks
 * a path up in UsbManager's device list and copies the ids, the serial number and every interface
 * with its endpoints into plain UsbDeviceInfo objects. It returns null when the USB system service
 * is unavailable or no attached device has that name.
 */
package com.elvonor.usblibrarycommon;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractAndroidUsbLibrary
{
    public abstract String[] enumerateDevices();
    public abstract String[] enumerateDevices(int vid);
    public abstract String[] enumerateDevices(int vid, int pid);
    public abstract boolean startUsbMonitor();
    public abstract boolean startUsbMonitor(int vid);
    public abstract boolean startUsbMonitor(int vid, int pid);
    public abstract void stopUsbMonitor();
    public abstract int openDevice(String devicePath);
    public abstract void closeDevice(String devicePath);

    public AbstractAndroidUsbLibrary(@NonNull Context context)
    {
        mContext = context;
    }

    public UsbDeviceInfo getUsbDeviceInfo(String devicePath)
    {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null)
            return null;

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // getDeviceList is keyed by device name, so the path must be in that form or the lookup
        // returns null.
        UsbDevice device = deviceList.get(devicePath);
        if (device == null)
            return null;

        UsbDeviceInfo usbDeviceInfo = new UsbDeviceInfo();
        usbDeviceInfo.vid = device.getVendorId();
        usbDeviceInfo.pid = device.getProductId();
        // The serial number can be null when the device reports none.
        usbDeviceInfo.serialNumber = device.getSerialNumber();

        ArrayList<UsbDeviceInfo.UsbDeviceInterfaceInfo> interfacesInfo = new ArrayList<>();

        // Interface and endpoint arrays keep the device's index order; a device with no interfaces
        // yields an empty array, not null.
        for (int i = 0; i < device.getInterfaceCount(); i++)
        {
            UsbInterface uInterface = device.getInterface(i);
            UsbDeviceInfo.UsbDeviceInterfaceInfo interfaceInfo = new UsbDeviceInfo.UsbDeviceInterfaceInfo();
            interfaceInfo.iClass = uInterface.getInterfaceClass();
            interfaceInfo.subclass = uInterface.getInterfaceSubclass();
            // Uses the interface's own id from getId, which need not equal the loop index i.
            interfaceInfo.number = uInterface.getId();

            ArrayList<UsbDeviceInfo.UsbDeviceEndpointInfo> endpointsInfo = new ArrayList<>();

            for (int j = 0; j < uInterface.getEndpointCount(); j++)
            {
                UsbEndpoint endpoint = uInterface.getEndpoint(j);
                UsbDeviceInfo.UsbDeviceEndpointInfo endpointInfo = new UsbDeviceInfo.UsbDeviceEndpointInfo();
                // The address includes the direction bit as well as the endpoint number.
                endpointInfo.address = endpoint.getAddress();
                endpointInfo.interval = endpoint.getInterval();
                endpointInfo.maxPacketSize = endpoint.getMaxPacketSize();
                endpointInfo.endpointType = endpoint.getType();

                endpointsInfo.add(endpointInfo);
            }
            interfaceInfo.endpoints = endpointsInfo.toArray(new UsbDeviceInfo.UsbDeviceEndpointInfo[endpointsInfo.size()]);
            interfacesInfo.add(interfaceInfo);
        }
        usbDeviceInfo.interfaces = interfacesInfo.toArray(new UsbDeviceInfo.UsbDeviceInterfaceInfo[interfacesInfo.size()]);

        return usbDeviceInfo;
    }

    /**
     * Set once by the constructor and used by subclasses, for example to bind services.
     */
    protected Context mContext;
}
