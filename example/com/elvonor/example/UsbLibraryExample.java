/*
 * Exercises the library end to end under Robolectric and prints what each call returns. It
 * installs the service, attaches two devices of vendor 0x301 and one of vendor 0x1234, then starts
 * the monitor, enumerates devices, reads one device's descriptors, opens and closes it, plugs a
 * fourth device in and out, and stops the monitor. Native callbacks go to ShadowNativeMethods
 * through the @Config shadow, and they are printed from its shared list.
 */
package com.elvonor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.elvonor.altsystem.AltSystemService;
import com.elvonor.androidusblibrary.AndroidUsbLibrary;
import com.elvonor.usbdevices.FakeUsbDevices;
import com.elvonor.usblibrarycommon.ShadowNativeMethods;
import com.elvonor.usblibrarycommon.UsbDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Runs each of the library's jobs against the stand-ins in stubs/: the host's part (the service
 * and the devices) and the native caller's part, printing what the library gives back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeMethods.class)
public class UsbLibraryExample {
    @Test
    public void runEachJob() throws Exception {
        // The host: the vendor service, reachable through the intent that the library binds.
        Application app = RuntimeEnvironment.getApplication();
        // The service must be installed before the library binds, because install registers the
        // component that the bind intent resolves to.
        AltSystemService.install(app);
        UsbDevice first = FakeUsbDevices.create(0x301, 1, "SN-0001");
        FakeUsbDevices.attach(first);
        FakeUsbDevices.attach(FakeUsbDevices.create(0x301, 1, "SN-0002"));
        // This 0x1234 device is not served, since the service handles only vendor 0x301, so it is
        // left out of the enumeration and out of native reports.
        FakeUsbDevices.attach(FakeUsbDevices.create(0x1234, 5, "OTHER"));

        // The native caller.
        AndroidUsbLibrary library = new AndroidUsbLibrary(app);
        System.out.println("startUsbMonitor(0x301, 1): " + library.startUsbMonitor(0x301, 1));
        // The bind completes only when the main looper runs. Without this idle, nothing would have
        // been reported yet and enumerateDevices would give null.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("reported to native: " + ShadowNativeMethods.changedDevices());
        System.out.println("enumerateDevices(): " + Arrays.toString(library.enumerateDevices()));

        String path = first.getDeviceName();
        UsbDeviceInfo info = library.getUsbDeviceInfo(path);
        System.out.printf("getUsbDeviceInfo(%s): vid=0x%x pid=%d serial=%s%n", path, info.vid, info.pid, info.serialNumber);
        for (UsbDeviceInfo.UsbDeviceInterfaceInfo i : info.interfaces) {
            System.out.printf("  interface %d: class=%d subclass=%d%n", i.number, i.iClass, i.subclass);
            for (UsbDeviceInfo.UsbDeviceEndpointInfo e : i.endpoints)
                System.out.printf("    endpoint 0x%x: type=%d maxPacketSize=%d interval=%d%n", e.address, e.endpointType, e.maxPacketSize, e.interval);
        }

        System.out.println("openDevice(" + path + "): " + library.openDevice(path));
        library.closeDevice(path);

        // The list is static and shared, so it is cleared here so that the next two prints show
        // only this device, reported once on attach and again under the same name on detach.
        ShadowNativeMethods.changedDevices().clear();
        UsbDevice plugged = FakeUsbDevices.create(0x301, 1, "SN-0003");
        FakeUsbDevices.attach(plugged);
        System.out.println("attached " + plugged.getDeviceName() + ", native heard: " + ShadowNativeMethods.changedDevices());
        FakeUsbDevices.detach(plugged);
        System.out.println("detached " + plugged.getDeviceName() + ", native heard: " + ShadowNativeMethods.changedDevices());

        library.stopUsbMonitor();
        // After the monitor stops, the library holds no service, so this enumeration prints null.
        System.out.println("stopUsbMonitor done; enumerateDevices(): " + Arrays.toString(library.enumerateDevices()));
    }
}
