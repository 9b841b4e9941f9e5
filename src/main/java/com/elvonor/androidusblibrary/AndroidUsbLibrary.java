/*
 * Connects native code to a bound Android service that owns the USB devices. startUsbMonitor binds
 * to it by a fixed action and package; on connection the class registers an observer whose attach
 * and detach callbacks both pass the device name to NativeMethods.usbDeviceChanged, and on the
 * first connection it also forwards every device the service already lists. Enumerating and
 * opening go through the binder only while mIsServiceConnected is true, and otherwise yield null
 * or INVALID_FILE_DESCRIPTOR. Opened descriptors are kept by path in mConnections so closeDevice
 * can close them locally, and a lost connection clears the proxy and binds again.
 */
package com.elvonor.androidusblibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;

import com.elvonor.usblibrarycommon.AbstractAndroidUsbLibrary;
import com.elvonor.usblibrarycommon.NativeMethods;
import com.elvonor.usblibrarycommon.UsbLibraryConstants;
import com.elvonor.usbservicelistener.IUsbServiceObservable;
import com.elvonor.usbservicelistener.IUsbServiceObserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AndroidUsbLibrary extends AbstractAndroidUsbLibrary {
    private IUsbServiceObservable mService = null;
    private static final String SERVICE_INTENT_FILTER = "com.elvonor.intent.category.ALTSERVICE";
    private static final String SERVICE_PACKAGE_NAME = "com.elvonor.altsystem";
    /**
     * Attach and detach forward the same call, so the native side gets only the device name, with
     * no flag saying which event happened.
     */
    private final IUsbServiceObserver.Stub mUsbServiceObserver = new IUsbServiceObserver.Stub() {
        @Override
        public void deviceAttached(String deviceName) {
            NativeMethods.usbDeviceChanged(deviceName);
            Log.v("AndroidUsbLibrary", "Attached device " + deviceName);
        }
        @Override
        public void deviceDetached(String deviceName) {
            NativeMethods.usbDeviceChanged(deviceName);
            Log.v("AndroidUsbLibrary", "Detached device " + deviceName);
        }
    };
    /**
     * Guards against handling a second onServiceConnected twice; it is set true on connect and
     * false on disconnect or stop.
     */
    private AtomicBoolean mIsServiceConnected;

    private boolean mIsFirstConnection = true;

    /** Set from startUsbMonitor's bind until stopUsbMonitor unbinds. */
    private boolean mIsBound = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v("AndroidUsbLibrary", "onServiceConnected");
            if (!mIsServiceConnected.get()) {
                mService = IUsbServiceObservable.Stub.asInterface(service);
                // Set before registerObserver, so a failed registration still leaves the instance
                // marked connected with a live proxy.
                mIsServiceConnected.set(true);
                try {
                    mService.registerObserver(mUsbServiceObserver);

                    if (mIsFirstConnection)
                    {
                        List<String> devices = mService.getDevices();
                        for (String deviceName : devices)
                            NativeMethods.usbDeviceChanged(deviceName);

                        mIsFirstConnection = false;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v("AndroidUsbLibrary", "onServiceDisconnected");

            // The proxy is dropped before rebinding, so calls made until the next
            // onServiceConnected see no service and return their failure values.
            mService = null;
            mIsServiceConnected.set(false);
            startUsbMonitor();
        }
    };

    public AndroidUsbLibrary(@NonNull Context context) {
        super(context);
        mIsServiceConnected = new AtomicBoolean(false);
        mConnections = new HashMap<>();
    }

    @Override
    public String[] enumerateDevices() {
        Log.v("AndroidUsbLibrary", "enumerateDevices");
        List<String> devices = null;
        try {
            if (mIsServiceConnected.get()) {
                devices = mService.getDevices();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Null, not an empty array, means not connected or the remote call failed; an empty
        // service list gives a zero-length array.
        return devices != null ? devices.toArray(new String[devices.size()]) : null;
    }

    @Override
    public String[] enumerateDevices(int vid) {
        Log.v("AndroidUsbLibrary", "enumerateDevices vid");
        // Only ALT_VID is served: enumerateDevices(0x301) gives the full list, while any other vid
        // gives null without asking the service.
        return (vid == ALT_VID) ? enumerateDevices() : null;
    }

    @Override
    public String[] enumerateDevices(int vid, int pid) {
        Log.v("AndroidUsbLibrary", "enumerateDevices vid, pid");
        return (vid == ALT_VID && pid == ALT_PID) ? enumerateDevices() : null;
    }

    @Override
    public boolean startUsbMonitor() {
        Log.v("AndroidUsbLibrary", "startUsbMonitor");
        Intent startIntent = new Intent();
        startIntent.setAction(SERVICE_INTENT_FILTER);
        startIntent.setPackage(SERVICE_PACKAGE_NAME);
        mIsBound = true;
        // The result only says whether the bind request was accepted; the service arrives later in
        // onServiceConnected, so calls made right after this may still find nothing connected.
        return mContext.bindService(startIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean startUsbMonitor(int vid) {
        Log.v("AndroidUsbLibrary", "startUsbMonitor vid");
        // Short-circuit evaluation means no bind is attempted when the vid does not match.
        return (vid == ALT_VID) && startUsbMonitor();
    }

    @Override
    public boolean startUsbMonitor(int vid, int pid) {
        Log.v("AndroidUsbLibrary", "startUsbMonitor vid, pid");
        // For example, (0x301, 2) fails the pid test and returns false without binding.
        return (vid == ALT_VID && pid == ALT_PID) && startUsbMonitor();
    }

    @Override
    public void stopUsbMonitor() {
        if (mIsServiceConnected.get()) {
            Log.v("AndroidUsbLibrary", "stopUsbMonitor");
            try {
                mService.removeObserver(mUsbServiceObserver);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // A bind still pending, or remade after the service died, is unbound too.
        if (mIsBound) {
            mIsBound = false;
            // Android does not call onServiceDisconnected for a client's own unbind, so the proxy
            // and flag are reset here by hand.
            mContext.unbindService(mConnection);
            mService = null;
            mIsServiceConnected.set(false);
        }
    }

    @Override
    public int openDevice(String devicePath) {
        Log.v("AndroidUsbLibrary", "openDevice " + devicePath);

        try {
            if (!mIsServiceConnected.get()) {
                return UsbLibraryConstants.INVALID_FILE_DESCRIPTOR;
            }
            final ParcelFileDescriptor parcelFileDescriptor = mService.openDevice(devicePath);
            if (parcelFileDescriptor == null) {
                return UsbLibraryConstants.INVALID_FILE_DESCRIPTOR;
            }
            mConnections.put(devicePath, parcelFileDescriptor);
            // The raw int stays valid only while the stored ParcelFileDescriptor is open, which
            // lasts until closeDevice closes it.
            return parcelFileDescriptor.getFd();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return UsbLibraryConstants.INVALID_FILE_DESCRIPTOR;
    }

    @Override
    public void closeDevice(String devicePath) {
        Log.v("AndroidUsbLibrary", "closeDevice " + devicePath);
        try {
            if (mIsServiceConnected.get()) {
                mService.closeDevice(devicePath);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the local descriptor is closed and forgotten even when the
            // service is gone or the remote close throws.
            ParcelFileDescriptor parcelFileDescriptor = mConnections.get(devicePath);
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mConnections.remove(devicePath);
            }
        }
        Log.v("AndroidUsbLibrary", "closeDevice end");
    }

    /**
     * The only vendor and product pair the filtered overloads accept.
     */
    private static final int ALT_VID = 0x301;
    private static final int ALT_PID = 1;

    /**
     * Keyed by the same device path given to openDevice and closeDevice.
     */
    private HashMap<String, ParcelFileDescriptor> mConnections;
}
