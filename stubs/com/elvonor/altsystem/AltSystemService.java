/*
 * install makes Robolectric hand this service's binder to the library's bind intent. openDevice
 * keeps one descriptor per path in mOpenDevices until closeDevice closes it, and the caller gets a
 * dup. Observers registered through the binder are told of each served attach or detach broadcast
 * while the receiver from onCreate is registered.
 */
package com.elvonor.altsystem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.elvonor.usbservicelistener.IUsbServiceObservable;
import com.elvonor.usbservicelistener.IUsbServiceObserver;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the vendor system service of package com.elvonor.altsystem, which can't be had
 * here. It serves UsbManager's devices of vendor 0x301: lists them, opens their device nodes, and
 * tells its observers of the system's attach and detach broadcasts for them.
 */
public class AltSystemService extends Service {
    private static final int SERVED_VID = 0x301;

    private final RemoteCallbackList<IUsbServiceObserver> mObservers = new RemoteCallbackList<>();
    private final HashMap<String, ParcelFileDescriptor> mOpenDevices = new HashMap<>();

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
            if (!isServed(device))
                return;
            boolean attached = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction());
            int count = mObservers.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    if (attached)
                        mObservers.getBroadcastItem(i).deviceAttached(device.getDeviceName());
                    else
                        mObservers.getBroadcastItem(i).deviceDetached(device.getDeviceName());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mObservers.finishBroadcast();
        }
    };

    private final IUsbServiceObservable.Stub mBinder = new IUsbServiceObservable.Stub() {
        @Override
        public void registerObserver(IUsbServiceObserver observer) {
            mObservers.register(observer);
        }

        @Override
        public void removeObserver(IUsbServiceObserver observer) {
            mObservers.unregister(observer);
        }

        @Override
        public List<String> getDevices() {
            List<String> names = new ArrayList<>();
            for (UsbDevice device : usbManager().getDeviceList().values())
                if (isServed(device))
                    names.add(device.getDeviceName());
            return names;
        }

        @Override
        public ParcelFileDescriptor openDevice(String devicePath) {
            if (!isServed(usbManager().getDeviceList().get(devicePath)))
                return null;
            try {
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(devicePath),
                        ParcelFileDescriptor.MODE_READ_WRITE);
                mOpenDevices.put(devicePath, descriptor);
                // A binder call from another process hands the caller its own copy of the
                // descriptor; this in-process one does the same.
                return descriptor.dup();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public void closeDevice(String devicePath) {
            ParcelFileDescriptor descriptor = mOpenDevices.remove(devicePath);
            try {
                if (descriptor != null)
                    descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /** Installs the service on the host, bound by the intent that the library binds. */
    public static ComponentName install(Application app) {
        Intent bindIntent = new Intent("com.elvonor.intent.category.ALTSERVICE").setPackage("com.elvonor.altsystem");
        AltSystemService service = Robolectric.setupService(AltSystemService.class);
        ComponentName name = new ComponentName(service, AltSystemService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, name, service.onBind(bindIntent));
        // As on Android, unbinding does not report the service disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private UsbManager usbManager() {
        return getSystemService(UsbManager.class);
    }

    private static boolean isServed(UsbDevice device) {
        return device != null && device.getVendorId() == SERVED_VID;
    }
}
