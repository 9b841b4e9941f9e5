package com.elvonor.usbservicelistener;

import com.elvonor.usbservicelistener.IUsbServiceObserver;

interface IUsbServiceObservable {
    void registerObserver(IUsbServiceObserver observer);
    void removeObserver(IUsbServiceObserver observer);
    List<String> getDevices();
    ParcelFileDescriptor openDevice(String devicePath);
    void closeDevice(String devicePath);
}
