/*
 * Checks which scan results ScanDeviceAdapter accepts: names must start with TDX_ in that exact
 * case, each address is listed once, and null devices or null names are refused. addDevice reports
 * whether a row was added. Accepted devices keep the order they were added in, and the prefix is
 * removed from the shown name.
 */
package com.dalnolio.truedx.android.ui.laucher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanDeviceAdapterTest {

    /**
     * Gets a device for the address from the default adapter and sets its name on the shadow,
     * which may be null.
     */
    private static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    @Test public void listsOnlyTdxDevicesOnceWithoutThePrefix() {
        ScanDeviceAdapter adapter = new ScanDeviceAdapter(device -> {});
        assertTrue(adapter.addDevice(device("C0:FF:EE:00:00:01", "TDX_Radio")));
        // The same address again returns false, which is why the count at the end is 2.
        assertFalse(adapter.addDevice(device("C0:FF:EE:00:00:01", "TDX_Radio")));
        assertFalse(adapter.addDevice(device("C0:FF:EE:00:00:02", "Phone")));
        assertFalse(adapter.addDevice(device("C0:FF:EE:00:00:03", "tdx_low")));
        assertFalse(adapter.addDevice(device("C0:FF:EE:00:00:04", null)));
        assertFalse(adapter.addDevice(null));
        assertTrue(adapter.addDevice(device("C0:FF:EE:00:00:05", "TDX_Goggles")));
        assertEquals(2, adapter.getDeviceList().size());
        assertEquals("Radio", adapter.getDeviceAt(0).getName());
        assertEquals("C0:FF:EE:00:00:05", adapter.getBluetoothDeviceAt(1).getAddress());
        assertEquals("Goggles", adapter.getDeviceAt(1).getName());
    }
}
