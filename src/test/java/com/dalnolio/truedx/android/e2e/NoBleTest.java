/*
 * Checks the launcher on a phone that reports no Bluetooth LE. After Bluetooth turns on, a toast
 * reports the missing support, the device list stays empty and the receiver in range is not
 * connected.
 */
package com.dalnolio.truedx.android.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.dalnolio.truedx.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Receiver;
import standin.TrueDXHost;

/** The launcher on a phone without Bluetooth LE: a toast says so and nothing is scanned. */
@RunWith(RobolectricTestRunner.class)
public class NoBleTest {

    @Test
    public void phoneWithoutBleGetsAToast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Receiver receiver = TrueDXHost.receiverInRange("Demo", "C0:FF:EE:00:00:01", false);
        TrueDXHost.grantAndLocationOn();
        Activity launcher = TrueDXHost.launch();
        // The feature is removed after the launcher has started and before Bluetooth is turned on,
        // so the toast is expected from what runs once Bluetooth comes on and 1500 ms pass.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);

        TrueDXHost.bluetoothOn();
        TrueDXHost.idle(1500);

        assertEquals(app.getString(R.string.toast_device_not_support_ble), ShadowToast.getTextOfLatestToast());
        // Zero items shows that nothing was listed, even though a receiver was in range.
        assertEquals(0, ((ListView) launcher.findViewById(R.id.devicesListView)).getCount());
        assertFalse(receiver.isConnected());
    }
}
