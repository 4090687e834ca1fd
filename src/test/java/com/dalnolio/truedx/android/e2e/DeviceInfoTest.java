/*
 * Connects to the "Demo" receiver through the launcher, opens Bluetooth info from Home's menu, and
 * checks that it shows the name and the MAC. Disconnect must finish both info and Home, drop the
 * link, and clear that MAC's stored UUID and device id. A second receiver's stored entry must stay
 * untouched. After idling, the launcher still lists Demo but does not reconnect it, since nothing
 * is stored for it.
 */
package com.dalnolio.truedx.android.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.model.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Receiver;
import standin.TrueDXHost;

/** Bluetooth info shows the receiver's name and MAC; Disconnect forgets it, disconnects and closes. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * OTHER is never put in range; it exists only as database rows.
     */
    private static final String MAC = "C0:FF:EE:00:00:01", OTHER = "C0:FF:EE:00:00:09";

    @Test
    public void showsAndDisconnects() throws Exception {
        Receiver receiver = TrueDXHost.receiverInRange("Demo", MAC, false);
        TrueDXHost.grantAndLocationOn();
        // Another receiver, paired before and out of range now.
        DatabaseHelper db = DatabaseHelper.Companion.initInstance(RuntimeEnvironment.getApplication());
        // Stores OTHER with its MAC as its UUID too, so there is a second stored receiver whose
        // rows Disconnect must not touch.
        db.insertOrUpdateUUID(OTHER, OTHER);
        db.insertOrUpdateDeviceId(OTHER, "00112233445566778899AABBCCDDEEFF");
        Activity launcher = TrueDXHost.launch();
        TrueDXHost.bluetoothOn();
        TrueDXHost.idle(1000);
        ListView list = launcher.findViewById(R.id.devicesListView);
        // Position 0 is Demo, the only receiver in range.
        shadowOf(list).performItemClick(0);
        TrueDXHost.idle(1000);
        Activity home = TrueDXHost.startedActivity(launcher);
        ((Toolbar) home.findViewById(androidx.appcompat.R.id.action_bar)).getMenu()
                .performIdentifierAction(R.id.menumain_bluetooth, 0);
        Activity info = TrueDXHost.startedActivity(home);

        assertEquals("Name: Demo", ((TextView) info.findViewById(R.id.lbl_ble_name)).getText().toString());
        assertEquals("UUID: " + MAC, ((TextView) info.findViewById(R.id.lbl_ble_uuid)).getText().toString());

        info.findViewById(R.id.btn_disconnectBLE).performClick();
        assertTrue(info.isFinishing());
        assertTrue(home.isFinishing());
        assertFalse(receiver.isConnected());
        // After Disconnect, the UUID lookup gives an empty string and the device-id lookup gives
        // null; the assertions pin down both forms of absence.
        assertEquals("", db.getUUID(MAC));
        assertNull(db.getDeviceId(MAC));
        assertEquals("00112233445566778899AABBCCDDEEFF", db.getDeviceId(OTHER));

        // The launcher lists the receiver again but, with nothing stored, does not reconnect it.
        TrueDXHost.idle(3000);
        // Exactly one row, Demo, since OTHER is out of range.
        assertEquals(1, list.getCount());
        assertFalse(receiver.isConnected());
    }
}
