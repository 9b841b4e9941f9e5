/*
 * Checks AndroidUsbLibrary against AltSystemService hosted in Robolectric and against
 * FakeUsbDevices. setUp installs the service, attaches two served 0x301/1 devices and one unserved
 * 0x1234/5 device, and builds a fresh library. Most tests then call connect(), which starts the
 * monitor and idles the main looper so the pending bind completes. Until then, calls that need the
 * service give null or INVALID_FILE_DESCRIPTOR. Device names are temporary file paths, so name
 * lists are sorted before they are compared.
 */
package com.elvonor.androidusblibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.elvonor.altsystem.AltSystemService;
import com.elvonor.usbdevices.FakeUsbDevices;
import com.elvonor.usblibrarycommon.ShadowNativeMethods;
import com.elvonor.usblibrarycommon.UsbDeviceInfo;
import com.elvonor.usblibrarycommon.UsbLibraryConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeMethods.class)
public class AndroidUsbLibraryTest {
    private Application mApp;
    private ComponentName mServiceName;
    private UsbDevice mFirst;
    private UsbDevice mSecond;
    private UsbDevice mOther;
    private AndroidUsbLibrary mLibrary;

    @Before
    public void setUp() throws IOException {
        mApp = RuntimeEnvironment.getApplication();
        mServiceName = AltSystemService.install(mApp);
        mFirst = FakeUsbDevices.create(0x301, 1, "SN-1");
        mSecond = FakeUsbDevices.create(0x301, 1, "SN-2");
        mOther = FakeUsbDevices.create(0x1234, 5, "OTHER");
        FakeUsbDevices.attach(mFirst);
        FakeUsbDevices.attach(mSecond);
        FakeUsbDevices.attach(mOther);
        mLibrary = new AndroidUsbLibrary(mApp);
        // The callback list is static in ShadowNativeMethods, so without this clear, entries left
        // by earlier tests would leak into this one.
        ShadowNativeMethods.changedDevices().clear();
    }

    @Test
    public void monitorReportsPresentDevicesThenAttachAndDetach() throws IOException {
        assertTrue(mLibrary.startUsbMonitor(0x301, 1));
        idle();
        // Starting the monitor reports each served device already present exactly once: SN-1 and
        // SN-2, but never OTHER.
        assertEquals(servedNames(), sorted(ShadowNativeMethods.changedDevices()));

        ShadowNativeMethods.changedDevices().clear();
        UsbDevice plugged = FakeUsbDevices.create(0x301, 1, "SN-3");
        FakeUsbDevices.attach(plugged);
        FakeUsbDevices.detach(plugged);
        // Attach and detach each report the same device name, so the plugged device appears twice,
        // in that order.
        assertEquals(Arrays.asList(plugged.getDeviceName(), plugged.getDeviceName()), ShadowNativeMethods.changedDevices());
    }

    @Test
    public void monitorRebindsWhenServiceDiesWithoutReportingPresentDevicesAgain() throws IOException {
        connect();
        ShadowNativeMethods.changedDevices().clear();
        // The library's connection is the only one bound. Calling onServiceDisconnected on it
        // directly imitates the service dying, because unbinding does not trigger that callback
        // here.
        ServiceConnection connection = shadowOf(mApp).getBoundServiceConnections().get(0);

        connection.onServiceDisconnected(mServiceName);
        // Right after the disconnect the library has no service, so it gives null until the rebind
        // runs on the looper.
        assertNull(mLibrary.enumerateDevices());
        idle();
        assertEquals(servedNames(), sorted(mLibrary.enumerateDevices()));
        // The rebind must not report present devices again. Only later attaches reach native, as
        // the next lines check.
        assertTrue(ShadowNativeMethods.changedDevices().isEmpty());

        UsbDevice plugged = FakeUsbDevices.create(0x301, 1, "SN-3");
        FakeUsbDevices.attach(plugged);
        assertEquals(Arrays.asList(plugged.getDeviceName()), ShadowNativeMethods.changedDevices());
    }

    @Test
    public void stopUsbMonitorRemovesObserverAndUnbinds() throws IOException {
        connect();
        ShadowNativeMethods.changedDevices().clear();

        mLibrary.stopUsbMonitor();
        FakeUsbDevices.attach(FakeUsbDevices.create(0x301, 1, "SN-3"));
        assertTrue(ShadowNativeMethods.changedDevices().isEmpty());
        // Stopping must also unbind, so that no connection is left bound and enumeration gives
        // null again.
        assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
        assertNull(mLibrary.enumerateDevices());

        // Also while the bind is pending.
        mLibrary.startUsbMonitor();
        mLibrary.stopUsbMonitor();
        assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void startUsbMonitorRefusesAnotherVidOrPid() {
        // Only vendor 0x301 with product 1 is accepted. A refused start must not bind at all,
        // which the last assertion checks.
        assertFalse(mLibrary.startUsbMonitor(0x302));
        assertFalse(mLibrary.startUsbMonitor(0x302, 1));
        assertFalse(mLibrary.startUsbMonitor(0x301, 2));
        assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void enumerateDevicesGivesServedNamesOnlyWhenConnected() {
        assertNull(mLibrary.enumerateDevices());
        connect();
        assertEquals(servedNames(), sorted(mLibrary.enumerateDevices()));
        // Filtering by the served vid, or by vid and pid, gives the same array as no filter. Any
        // other vid or pid gives null rather than an empty array.
        assertArrayEquals(mLibrary.enumerateDevices(), mLibrary.enumerateDevices(0x301));
        assertArrayEquals(mLibrary.enumerateDevices(), mLibrary.enumerateDevices(0x301, 1));
        assertNull(mLibrary.enumerateDevices(0x302));
        assertNull(mLibrary.enumerateDevices(0x301, 2));
    }

    @Test
    public void openDeviceKeepsDescriptorUntilCloseDevice() {
        String path = mFirst.getDeviceName();
        // Before connecting there is no service to open through. After connecting, OTHER is
        // refused as well, because the service opens only 0x301 devices.
        assertEquals(UsbLibraryConstants.INVALID_FILE_DESCRIPTOR, mLibrary.openDevice(path));
        connect();
        assertEquals(UsbLibraryConstants.INVALID_FILE_DESCRIPTOR, mLibrary.openDevice(mOther.getDeviceName()));

        int fd = mLibrary.openDevice(path);
        assertTrue(fd >= 0);
        // The returned descriptor stays open on the device node until closeDevice, as the /proc
        // check shows before and after.
        assertTrue(descriptorOpenOn(fd, path));
        mLibrary.closeDevice(path);
        assertFalse(descriptorOpenOn(fd, path));
    }

    @Test
    public void getUsbDeviceInfoReadsDescriptorsOfListedDevicesOnly() {
        // There is no connect() here, so device info comes back even though the monitor was never
        // started.
        UsbDeviceInfo info = mLibrary.getUsbDeviceInfo(mFirst.getDeviceName());
        assertEquals(0x301, info.vid);
        assertEquals(1, info.pid);
        assertEquals("SN-1", info.serialNumber);
        assertEquals(1, info.interfaces.length);
        UsbDeviceInfo.UsbDeviceInterfaceInfo usbInterface = info.interfaces[0];
        // These expected values follow FakeUsbDevices.create: interface 0, vendor-specific class
        // 255, subclass 1, then bulk endpoint 0x81 (type 2) with 64-byte packets and interval 0.
        assertArrayEquals(new int[] {0, 255, 1}, new int[] {usbInterface.number, usbInterface.iClass, usbInterface.subclass});
        assertEquals(1, usbInterface.endpoints.length);
        UsbDeviceInfo.UsbDeviceEndpointInfo endpoint = usbInterface.endpoints[0];
        assertArrayEquals(new int[] {0x81, 2, 64, 0},
                new int[] {endpoint.address, endpoint.endpointType, endpoint.maxPacketSize, endpoint.interval});

        // A path that is not in UsbManager's device list gives null instead of info.
        assertNull(mLibrary.getUsbDeviceInfo("/dev/bus/usb/009/009"));
    }

    private void connect() {
        assertTrue(mLibrary.startUsbMonitor());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the two 0x301 devices are served. The list is sorted because the service gives names in
     * device-list order, which is not fixed.
     */
    private List<String> servedNames() {
        return sorted(Arrays.asList(mFirst.getDeviceName(), mSecond.getDeviceName()));
    }

    private static List<String> sorted(List<String> names) {
        return names.stream().sorted().toList();
    }

    private static List<String> sorted(String[] names) {
        return sorted(Arrays.asList(names));
    }

    /**
     * On Linux, /proc/self/fd/N links to the file that descriptor N is open on, so isSameFile
     * tells whether fd still refers to path. Once the descriptor is closed the link is gone, the
     * IOException is caught, and the result is false.
     */
    private static boolean descriptorOpenOn(int fd, String path) {
        try {
            return Files.isSameFile(Paths.get("/proc/self/fd/" + fd), Paths.get(path));
        } catch (IOException e) {
            return false;
        }
    }
}
