package com.dalnolio.truedx.android.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.MAVLink.TRUEDX.msg_trued_x_heartbeat;
import com.dalnolio.truedx.android.AppGlobal;
import com.dalnolio.truedx.android.Rig;
import com.dalnolio.truedx.android.utils.MavLinkUtils;
import com.dalnolio.truedx.android.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.Receiver;

@RunWith(RobolectricTestRunner.class)
public class YModemTest {
    private static final byte SOH = 1, STX = 2, EOT = 4, ACK = 6, NAK = 0x15, CA = 0x18, C = 'C', E = 'E', ABORT = 'A';

    private static byte[] bytes(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    /** Joins a block's BLE writes, checking there are that many of at most 20 bytes, and checks its frame. */
    private static byte[] block(List<byte[]> writes, int count, byte start, int number) {
        assertEquals(count, writes.size());
        for (byte[] w : writes) assertTrue(w.length <= 20);
        byte[] b = Rig.join(writes);
        int len = start == SOH ? 128 : 1024;
        assertEquals(len + 5, b.length);
        assertEquals(start, b[0]);
        assertEquals((byte) number, b[1]);
        assertEquals((byte) ~number, b[2]);
        assertEquals(Receiver.crc16(b, 3, len), (b[len + 3] & 0xFF) << 8 | (b[len + 4] & 0xFF));
        return b;
    }

    private static byte[] header(int size) { return Rig.join(Utils.INSTANCE.createFirstPackage(size)); }

    @Test public void blocksCheckOut() {
        byte[] fw = bytes(2100, 1);
        byte[] head = block(Utils.INSTANCE.createFirstPackage(fw.length), 7, SOH, 0);
        String info = new String(head, 3, 128, StandardCharsets.US_ASCII);
        assertEquals("2100", info.split("\u0000")[1]);
        ArrayList<ArrayList<byte[]>> packages = Utils.INSTANCE.generatePackages(fw);
        assertEquals(3, packages.size());
        for (int n = 0; n < 3; n++) {
            byte[] b = block(packages.get(n), 52, STX, n + 1);
            for (int i = 0; i < 1024; i++) {
                assertEquals(n * 1024 + i < fw.length ? fw[n * 1024 + i] : 0x1A, b[3 + i]);
            }
        }
        byte[] last = block(Utils.INSTANCE.createLastPackage(), 7, SOH, 0);
        for (int i = 3; i < 131; i++) assertEquals(0, last[i]);
    }

    static class Upload implements BLEFirmwareExchanger.UploadFirmwareFileListener {
        boolean cancelled, completed, failed;
        @Override public void onComplete() { completed = true; }
        @Override public void onCancel() { cancelled = true; }
        @Override public void onFailed() { failed = true; }
        @Override public void onProcess(int process) {}
        @Override public void onStart() {}
    }

    private static Upload upload(Rig rig, byte[] master, byte[] slave) {
        rig.sent();
        Upload listener = new Upload();
        BLEFirmwareExchanger.Companion.getInstance().uploadLocalFirmwareToDevice(master, slave, listener);
        assertArrayEquals(MavLinkUtils.INSTANCE.getUpdateFirmwareCommand(), rig.sent());
        return listener;
    }

    @Test public void nakOrCaAbortsTheTransfer() {
        Rig rig = new Rig().connect(Rig.NO_LISTENER);
        byte[] slave = bytes(2100, 2);
        for (byte abort : new byte[] {NAK, CA}) {
            Upload listener = upload(rig, bytes(1500, 3), slave);
            rig.receive(C);
            assertArrayEquals(header(slave.length), rig.sent());
            rig.receive(abort);
            assertTrue(listener.cancelled);
            assertArrayEquals(new byte[] {ABORT}, rig.sent());
            assertTrue(shadowOf(rig.gatt).isClosed());
            rig.connect(Rig.NO_LISTENER);
        }
    }

    @Test public void aDropInTheSlavePhaseFailsAndEndsTheSending() {
        Rig rig = new Rig().connect(Rig.NO_LISTENER);
        Upload listener = upload(rig, bytes(1500, 8), bytes(2100, 9));
        rig.receive(C);
        rig.down();
        assertTrue(listener.failed);
        assertFalse(AppGlobal.INSTANCE.getConnectedTrueDX().getIsSendingFirmware());
    }

    @Test public void aHeartbeatInTheSlavePhaseRepeatsTheUpdateCommand() {
        Rig rig = new Rig().connect(Rig.NO_LISTENER);
        byte[] slave = bytes(2100, 4);
        upload(rig, bytes(1500, 5), slave);
        rig.receive(new msg_trued_x_heartbeat().pack().encodePacket());
        assertArrayEquals(MavLinkUtils.INSTANCE.getUpdateFirmwareCommand(), rig.sent());
        rig.receive(C);
        assertArrayEquals(header(slave.length), rig.sent());
    }

    @Test public void slaveThenMasterWhoseHeaderErrorCancels() {
        Rig rig = new Rig().connect(Rig.NO_LISTENER);
        byte[] master = bytes(1500, 6), slave = bytes(2100, 7);
        Upload listener = upload(rig, master, slave);
        rig.receive(C);
        assertArrayEquals(header(slave.length), rig.sent());
        ArrayList<ArrayList<byte[]>> packages = Utils.INSTANCE.generatePackages(slave);
        rig.receive(ACK, C);
        for (int n = 0; n < 3; n++) {
            assertArrayEquals("package " + n, Rig.join(packages.get(n)), rig.sent());
            rig.receive(ACK);
        }
        assertArrayEquals(new byte[] {EOT}, rig.sent());
        rig.receive(ACK);
        assertArrayEquals(Rig.join(Utils.INSTANCE.createLastPackage()), rig.sent());
        rig.receive(ACK, (byte) 0);
        // The slave restarts: the app reconnects and waits for the master's prompt.
        rig.down();
        rig.up();
        rig.sent();
        rig.receive(E);
        assertArrayEquals(header(master.length), rig.sent());
        rig.receive(E, E, E, E);
        assertArrayEquals(new byte[] {ABORT}, rig.sent());
        assertTrue(listener.cancelled);
        assertFalse(listener.completed);
        assertTrue(shadowOf(rig.gatt).isClosed());
    }
}
