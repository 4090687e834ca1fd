/*
 * Tests the boot logo upload over the Rig's scripted GATT link. sendBootLogo writes packages in
 * batches of 13 and then waits for a logo response. Code 234 releases the next batch, and after
 * the last batch it completes the upload. Code 235 cancels the upload. Each test connects first
 * and drains the pair message with sent(), so only logo writes are counted.
 */
package com.dalnolio.truedx.android.ble;

import static org.junit.Assert.*;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.TRUEDX.msg_trued_x_update_logo_response;
import com.dalnolio.truedx.android.Rig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BLEBootLogoExchangerTest {

    static class Logo implements BLEBootLogoExchanger.SendBootLogoFileListener {
        boolean completed, cancelled;
        @Override public void onStart() {}
        @Override public void onProcess(int process) {}
        @Override public void onComplete() { completed = true; }
        @Override public void onCancel() { cancelled = true; }
    }

    /**
     * Encodes a logo response frame with the given code, the bytes the receiver would notify.
     */
    private static byte[] response(int code) {
        MAVLinkPacket packet = new msg_trued_x_update_logo_response().pack();
        packet.response_code = code;
        return packet.encodePacket();
    }

    /**
     * Thirty packages whose first byte is their index, so the joined writes expose any reordering.
     * At 13 per batch they go out as 13, 13, then 4.
     */
    private static ArrayList<byte[]> packages() {
        ArrayList<byte[]> packages = new ArrayList<>();
        for (int i = 0; i < 30; i++) packages.add(new byte[] {(byte) i, 1, 2});
        return packages;
    }

    @Test public void waitsForAnAckAfterEvery13WritesAndCompletesOnTheLast() {
        Rig rig = new Rig().connect(Rig.NO_LISTENER);
        rig.sent();
        Logo logo = new Logo();
        ArrayList<byte[]> packages = packages();
        BLEBootLogoExchanger.Companion.getInstance().sendBootLogo(logo, packages);
        assertEquals(13, rig.writes.size());
        rig.receive(response(234));
        assertEquals(26, rig.writes.size());
        rig.receive(response(234));
        assertEquals(30, rig.writes.size());
        // All 30 are written, but completion still waits for the ack of the final batch.
        assertFalse(logo.completed);
        rig.receive(response(234));
        assertTrue(logo.completed);
        // The joined writes equal the joined packages, so each package went out once and in order.
        assertArrayEquals(Rig.join(packages), rig.sent());
        // A cancel that comes after the upload finished finds no listener and changes nothing.
        rig.receive(response(235));
        assertFalse(logo.cancelled);
    }

    @Test public void nakCancelsAndTheNextUploadStartsAfresh() {
        Rig rig = new Rig().connect(Rig.NO_LISTENER);
        rig.sent();
        Logo logo = new Logo();
        BLEBootLogoExchanger.Companion.getInstance().sendBootLogo(logo, packages());
        rig.sent();
        rig.receive(response(235));
        assertTrue(logo.cancelled);
        // After the cancel no further batch is written.
        assertEquals(0, rig.writes.size());
        // The boot logo tab hands the link back and the user presses Upload again.
        BLEDataExchanger.Companion.getInstance().restart();
        // A new upload starts again from the first batch of 13 rather than resuming the cancelled
        // one.
        BLEBootLogoExchanger.Companion.getInstance().sendBootLogo(new Logo(), packages());
        assertEquals(13, rig.writes.size());
    }
}
