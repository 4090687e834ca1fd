/*
 * Tests the bootloader handshake. The receiver's 'C' is answered with 'A' and switches the board
 * mode to bootloader. Each id then arrives as a 20-byte chunk and a second chunk. The master's two
 * chunks are each followed by a 4-byte packet; the slave's second chunk is followed by one. The
 * listener fires only after the slave's last packet. Each id is expected as its first chunk plus
 * the first 12 bytes of its second chunk, 32 bytes in all.
 */
package com.dalnolio.truedx.android.ble;

import static org.junit.Assert.*;

import com.dalnolio.truedx.android.AppGlobal;
import com.dalnolio.truedx.android.Rig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BLEConnectingHelperTest {
    /**
     * Filled only by the listener, so a null value shows it has not run yet.
     */
    private byte[] masterId, slaveId;
    private String versions;

    @Test public void bootloaderIdsAndVersionsWithFfReadAsOne() {
        Rig rig = new Rig().connect(new BLEConnectingHelper.DeviceConnectingListener() {
            @Override public void onBootloaderModeConnected(byte[] m, byte[] s, String mh, String mf, String sh, String sf) {
                masterId = m.clone();
                slaveId = s.clone();
                versions = mh + " " + mf + " " + sh + " " + sf;
            }
            @Override public void onApplicationModeConnected() {}
            @Override public void onDisconnected() {}
        });
        rig.sent();
        rig.receive((byte) 'C');
        assertArrayEquals(new byte[] {'A'}, rig.sent());
        assertEquals(BoardMode.BOOTLOADER_MODE, AppGlobal.INSTANCE.getBoardMode());
        rig.receive("BOOTLD\r\n".getBytes(StandardCharsets.US_ASCII));
        // Forty distinct bytes, 0xA0 to 0xC7, so any misplaced byte in an id shows in the
        // comparison.
        byte[] id = new byte[40];
        for (int i = 0; i < 40; i++) id[i] = (byte) (0xA0 + i);
        byte[] second = Arrays.copyOfRange(id, 20, 40);
        // The master's version bytes are 0x0f, 0x0f here and in its trailing packet, and both are
        // expected to read as "1.0".
        second[18] = 0x0f;
        second[19] = 0x0f;
        rig.receive(Arrays.copyOf(id, 20));
        rig.receive(new byte[] {0, 0, 1, 1});
        rig.receive(second);
        rig.receive(new byte[] {0, 0, 0x0f, 0x0f});
        byte[] slaveSecond = Arrays.copyOfRange(id, 20, 40);
        slaveSecond[18] = 2;
        slaveSecond[19] = 3;
        // The slave's first chunk starts one byte later than the master's, so the two ids differ.
        rig.receive(Arrays.copyOfRange(id, 1, 21));
        assertNull(versions);
        rig.receive(slaveSecond);
        rig.receive(new byte[] {0, 0, 1, 2});
        assertEquals("1.0 1.0 2.3 1.2", versions);
        assertArrayEquals(Arrays.copyOf(id, 32), masterId);
        byte[] slave = Arrays.copyOfRange(id, 1, 33);
        System.arraycopy(id, 20, slave, 20, 12);
        assertArrayEquals(slave, slaveId);
    }
}
