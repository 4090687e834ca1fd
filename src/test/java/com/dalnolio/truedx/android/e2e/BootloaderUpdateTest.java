/*
 * Encrypts two different images, each with its chip's key, and serves each under that chip's id in
 * bootKey form. It then taps the receiver, checks the bootloader update screen opens, and waits
 * for it to finish. It expects full progress, the receiver holding exactly the plaintext images,
 * and the receiver out of its bootloader.
 */
package com.dalnolio.truedx.android.e2e;

import static com.dalnolio.truedx.android.e2e.FirmwareSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;

import at.grabner.circleprogress.CircleProgressView;

import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.ui.updatefirmware.UpdateFirmwareActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import javax.crypto.Cipher;

import standin.FirmwareServer;
import standin.Receiver;
import standin.TrueDXHost;

/** A receiver left in its bootloader gets both chips' firmware for its ids and versions. */
@RunWith(RobolectricTestRunner.class)
public class BootloaderUpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A chip id as the app names it to the server: each byte in lowercase hex. */
    private static String bootKey(byte[] id) {
        // Integer.toHexString adds no leading zero, so the key's length varies: bytes 0x0A, 0xFF
        // give "aff", and each zero byte gives a single "0".
        StringBuilder s = new StringBuilder();
        for (byte b : Arrays.copyOf(id, 32)) s.append(Integer.toHexString(b & 0xFF));
        return s.toString();
    }

    @Test
    public void bootloaderReceiverGetsBothImages() throws Exception {
        Receiver receiver = TrueDXHost.receiverInRange("Desk", "C0:FF:EE:00:11:01", true);
        // Both sizes are whole multiples of 16 (2048 = 128 × 16, 1040 = 65 × 16), which
        // AES/ECB/NoPadding requires; the different seeds make the images differ.
        byte[] master = image(2048, 1), slave = image(1040, 2);
        File root = tmp.newFolder();
        // The server holds ciphertext, while the later assertions compare the receiver's stored
        // images with the plaintext.
        FirmwareServer.addFirmware(root, bootKey(receiver.masterId), "1.0", "1.0",
                aes(Cipher.ENCRYPT_MODE, master, receiver.masterKey));
        FirmwareServer.addFirmware(root, bootKey(receiver.slaveId), "1.0", "1.0",
                aes(Cipher.ENCRYPT_MODE, slave, receiver.slaveKey));
        FirmwareServer server = TrueDXHost.startServer(root);

        Activity update = tapReceiver();
        assertTrue(update instanceof UpdateFirmwareActivity);
        // A far longer limit than the error tests' 20 seconds, since both full images must be
        // transferred.
        until(update::isFinishing, 120000);
        // A delta of 0 demands exactly 100.
        assertEquals(100f, ((CircleProgressView) update.findViewById(R.id.circleView)).getValue(), 0f);
        assertArrayEquals(slave, receiver.slaveImage());
        assertArrayEquals(master, receiver.masterImage());
        assertFalse(receiver.inBootloader());
        server.stop();
    }
}
