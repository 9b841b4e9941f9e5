package com.elvonor.usbservicelistener;

interface IUsbServiceObserver {
    void deviceAttached(String deviceName);
    void deviceDetached(String deviceName);
}
