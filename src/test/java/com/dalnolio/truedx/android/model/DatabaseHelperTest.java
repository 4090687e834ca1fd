/*
 * Checks how DatabaseHelper stores a paired receiver's id and how a connect uses it. The first
 * test stores a key, connects and reads the pair request that goes out. It then feeds back a
 * wrong-key answer and checks that the stored id is dropped and a new request goes out without it.
 * The second test checks that an empty UUID is replaced.
 */
package com.dalnolio.truedx.android.model;

import static org.junit.Assert.*;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.TRUEDX.msg_trued_x_pair_device;
import com.MAVLink.TRUEDX.msg_trued_x_pair_device_response;
import com.dalnolio.truedx.android.AppGlobal;
import com.dalnolio.truedx.android.Rig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private static final String KEY = "00112233445566778899AABBCCDDEEF0";

    @Test public void storedIdByMacWithOrWithoutColonsIsPairedWithAndDroppedOnWrongKey() {
        Rig rig = new Rig();
        DatabaseHelper db = DatabaseHelper.Companion.getInstance();
        // Paired before: the row the connect made, and the master key the launcher stored.
        AppGlobal.INSTANCE.getConnectedDevice().connectedToDevice(rig.device, Rig.MAC, "Rig");
        db.insertOrUpdateDeviceId(Rig.MAC, KEY);
        // Lookups by the address without colons find the row stored under Rig.MAC.
        assertEquals(KEY, db.getDeviceId("C0FFEE000002"));
        assertEquals("C0FFEE000002", db.getUUID("C0FFEE000002"));
        // An address that was never stored gives null.
        assertNull(db.getDeviceId("C0:FF:EE:00:00:03"));

        rig.connect(Rig.NO_LISTENER);
        msg_trued_x_pair_device pair = new msg_trued_x_pair_device(Rig.parse(rig.sent()));
        assertEquals(1, pair.pair_state);
        // Each of the 16 id bytes is one hex pair of KEY: i=0 reads 00, and i=15 reads F0, which
        // is 240.
        for (int i = 0; i < 16; i++) assertEquals(Integer.parseInt(KEY.substring(2 * i, 2 * i + 2), 16), pair.pair_id[i]);

        msg_trued_x_pair_device_response wrongKey = new msg_trued_x_pair_device_response();
        wrongKey.pair_state_status = 3;
        MAVLinkPacket nak = wrongKey.pack();
        nak.response_code = 235;
        // The encoded packet goes in as received bytes, so the id is dropped by the app's own
        // handling of the answer.
        rig.receive(nak.encodePacket());
        // A dropped id reads back as an empty string, unlike the null for an address that was
        // never stored.
        assertEquals("", db.getDeviceId("C0FFEE000002"));
        pair = new msg_trued_x_pair_device(Rig.parse(rig.sent()));
        assertEquals(0, pair.pair_state);
        for (short b : pair.pair_id) assertEquals(0, b);
    }

    @Test public void aRowWithAnEmptyUuidTakesTheNewOne() {
        // The Rig is built before getInstance, as in the first test, but the object itself is not
        // used.
        new Rig();
        DatabaseHelper db = DatabaseHelper.Companion.getInstance();
        db.insertOrUpdateUUID(Rig.MAC, "");
        // The second insert replaces the empty UUID, and the value reads back without colons.
        db.insertOrUpdateUUID(Rig.MAC, Rig.MAC);
        assertEquals("C0FFEE000002", db.getUUID(Rig.MAC));
    }
}
