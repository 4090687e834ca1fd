/*
 * Checks that recreating the launcher right after a receiver is tapped does not stop the pairing.
 * The receiver still ends up connected, and its master key is stored as the device id for its
 * address.
 */
package com.dalnolio.truedx.android.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.model.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Receiver;
import standin.TrueDXHost;

/** Pairing with the phone turned meanwhile: the launcher is made again, and the pairing still ends stored. */
@RunWith(RobolectricTestRunner.class)
public class TurnWhilePairingTest {
    private static final String MAC = "C0:FF:EE:00:00:01";

    @Test
    public void turningThePhoneWhilePairing() throws Exception {
        Receiver receiver = TrueDXHost.receiverInRange("Demo", MAC, false);
        TrueDXHost.grantAndLocationOn();
        Activity launcher = TrueDXHost.launch();
        TrueDXHost.bluetoothOn();
        TrueDXHost.idle(1000);
        shadowOf((ListView) launcher.findViewById(R.id.devicesListView)).performItemClick(0);
        // Recreated before any idling, so the pairing steps run only after the original launcher
        // instance is gone.
        launcher.recreate();
        TrueDXHost.idle(1000);
        assertTrue(receiver.isConnected());
        // Uses PairTest.hex so the expected id has the same upper-case hex form as in PairTest.
        assertEquals(PairTest.hex(receiver.masterKey), DatabaseHelper.Companion.getInstance().getDeviceId(MAC));
    }
}
