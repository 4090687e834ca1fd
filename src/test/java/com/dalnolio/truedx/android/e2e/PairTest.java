/*
 * Drives a full pairing from the launcher: the receiver is found by a scan and tapped, first
 * answers with a request to accept, and then connects. The test then checks that the keys and
 * versions read from the receiver are held in AppGlobal, that the master key is stored as the
 * device id for the address, and that Home is started. The hex helper is shared with other tests
 * that compare stored ids.
 */
package com.dalnolio.truedx.android.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnolio.truedx.android.AppGlobal;
import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.model.DatabaseHelper;
import com.dalnolio.truedx.android.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Receiver;
import standin.TrueDXHost;

/** A tap on the listed receiver pairs (after it asks to accept), stores its id and opens Home. */
@RunWith(RobolectricTestRunner.class)
public class PairTest {
    private static final String MAC = "C0:FF:EE:00:00:01";

    @Test
    public void tapPairsStoresAndOpensHome() throws Exception {
        Receiver receiver = TrueDXHost.receiverInRange("Demo", MAC, false);
        receiver.masterHw[1] = 2;   // hardware 1.2
        receiver.masterFw[0] = 2;   // firmware 2.0
        TrueDXHost.grantAndLocationOn();
        Activity launcher = TrueDXHost.launch();
        TrueDXHost.bluetoothOn();
        TrueDXHost.idle(1000);

        shadowOf((ListView) launcher.findViewById(R.id.devicesListView)).performItemClick(0);

        // The receiver first answers "wait for pairing": a Snackbar asks to accept on the receiver.
        TextView snackbar = null;
        // Steps the main looper one task at a time, so the Snackbar is caught as soon as it
        // appears. If 500 tasks pass without it, snackbar stays null and the next line fails with
        // a NullPointerException.
        for (int i = 0; i < 500 && snackbar == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            snackbar = launcher.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        }
        assertTrue(snackbar.getText().toString().startsWith("Please accept connection request"));

        // The pair is sent again; the heartbeat that follows connects.
        TrueDXHost.idle(1000);
        assertTrue(receiver.isConnected());
        // The stored device id and the held keys are the upper-case hex of the receiver's key
        // bytes.
        String masterKey = hex(receiver.masterKey);
        AppGlobal.TrueDXDevice trueDX = AppGlobal.INSTANCE.getConnectedTrueDX();
        assertEquals(masterKey, trueDX.getMasterKey());
        assertEquals(hex(receiver.slaveKey), trueDX.getSlaveKey());
        assertEquals("1.2", trueDX.getHW());
        assertEquals("2.0", trueDX.getFW());
        assertEquals(masterKey, DatabaseHelper.Companion.getInstance().getDeviceId(MAC));
        assertEquals(HomeActivity.class, TrueDXHost.startedActivity(launcher).getClass());
    }

    /**
     * Turns bytes into upper-case hex, two digits each. The mask b & 0xFF stops sign extension, so
     * byte -1 gives FF rather than FFFFFFFF, and %02X keeps 0x0A as 0A.
     */
    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02X", b & 0xFF));
        return s.toString();
    }
}
