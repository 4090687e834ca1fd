package com.dalnolio.truedx.android.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dalnolio.truedx.android.model.DatabaseHelper;
import com.dalnolio.truedx.android.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Receiver;
import standin.TrueDXHost;

/**
 * Pairing with a stored id the receiver no longer takes: the stored receiver is reconnected after 2 s,
 * its "wrong pair key" answer removes the id, and it pairs again.
 */
@RunWith(RobolectricTestRunner.class)
public class WrongKeyTest {
    private static final String MAC = "C0:FF:EE:00:00:01";

    @Test
    public void wrongPairKeyIsForgottenAndPairedAgain() throws Exception {
        Receiver receiver = TrueDXHost.receiverInRange("Demo", MAC, false);
        // Other receivers, found after the stored one, each refresh the list.
        TrueDXHost.receiverInRange("Next", "C0:FF:EE:00:00:08", false);
        TrueDXHost.receiverInRange("Far", "C0:FF:EE:00:00:09", false);
        TrueDXHost.grantAndLocationOn();
        // An earlier pairing left this address with another id.
        DatabaseHelper db = DatabaseHelper.Companion.initInstance(RuntimeEnvironment.getApplication());
        db.insertOrUpdateUUID(MAC, MAC);
        db.insertOrUpdateDeviceId(MAC, "00112233445566778899AABBCCDDEEFF");
        Activity launcher = TrueDXHost.launch();
        TrueDXHost.bluetoothOn();
        TrueDXHost.idle(1000);

        assertEquals("Reconnect to previous device: Demo", ShadowToast.getTextOfLatestToast());
        assertFalse(receiver.isConnected());

        TrueDXHost.idle(2500);
        assertEquals(PairTest.hex(receiver.masterKey), db.getDeviceId(MAC));
        assertEquals(HomeActivity.class, TrueDXHost.startedActivity(launcher).getClass());
        // The stored receiver was connected once.
        assertEquals(1, shadowOf(receiver.device()).getBluetoothGatts().size());
    }
}
