/*
 * Checks the online firmware update. Two versions for each chip are served, each encrypted with
 * that chip's key, and the user picks the older one from the list. The test waits for the screen
 * to load the versions, checks the current and newest version labels, picks 1.1, runs the update
 * and waits for the screen to finish. It then checks that the downloaded files stay encrypted as
 * served and that the receiver holds the plain 1.1 images.
 */
package com.dalnolio.truedx.android.e2e;

import static com.dalnolio.truedx.android.e2e.FirmwareSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.dalnolio.truedx.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;

import standin.FirmwareServer;
import standin.Receiver;
import standin.TrueDXHost;

/** Settings, Update Firmware, against the firmware server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFirmwareTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads a TextView's text as a String for the label checks.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void updatesBothChipsToThePickedVersion() throws Exception {
        Receiver receiver = TrueDXHost.receiverInRange("Desk", "C0:FF:EE:00:09:01", false);
        // Two versions per chip, each kept encrypted with its chip's key: [version][0 master, 1 slave]
        File root = tmp.newFolder();
        String[] versions = {"1.1", "1.2"};
        byte[][][] plain = new byte[2][2][];
        // The image arguments change with v, so v=0 builds the 1.1 images and v=1 the 1.2 images,
        // each chip's differing from the other's; a wrong pick would fail the final checks.
        for (int v = 0; v < 2; v++) {
            plain[v][0] = image(2512 + v * 16, v);
            plain[v][1] = image(1808 + v * 16, 10 + v);
            // Each file is listed under the value appKey derives from its chip's key, together
            // with its version and the fixed value 1.0.
            FirmwareServer.addFirmware(root, appKey(receiver.masterKey), versions[v], "1.0",
                    aes(Cipher.ENCRYPT_MODE, plain[v][0], receiver.masterKey));
            FirmwareServer.addFirmware(root, appKey(receiver.slaveKey), versions[v], "1.0",
                    aes(Cipher.ENCRYPT_MODE, plain[v][1], receiver.slaveKey));
        }
        FirmwareServer server = TrueDXHost.startServer(root);

        Activity update = settingsRow(tapReceiver(), 0);
        // Waits up to 10000 ms for the list button to show before the labels are checked.
        until(() -> update.findViewById(R.id.btn_list_fw).isShown(), 10000);
        assertEquals("1.0", text(update, R.id.current_fw_version));
        assertEquals("1.0", text(update, R.id.current_hw_version));
        // With nothing picked yet, the new version label shows 1.2, the later of the two served
        // versions.
        assertEquals("1.2", text(update, R.id.new_fw_version));

        update.findViewById(R.id.btn_list_fw).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getCount());
        assertEquals("1.1", dialog.getListView().getItemAtPosition(0));
        assertEquals("1.2", dialog.getListView().getItemAtPosition(1));
        // Item 0 is 1.1, so picking it moves the new version label down from 1.2.
        shadowOf(dialog).clickOnItem(0);
        assertEquals("1.1", text(update, R.id.new_fw_version));

        update.findViewById(R.id.btn_updateFirmware).performClick();
        until(update::isFinishing, 120000);

        assertEquals(100f, ((CircleProgressView) update.findViewById(R.id.circleView)).getValue(), 0f);
        // The files saved under the app's external files folder keep the chip-key encryption,
        // matching byte for byte what was served for 1.1.
        File files = update.getExternalFilesDir(null);
        assertArrayEquals(aes(Cipher.ENCRYPT_MODE, plain[0][0], receiver.masterKey),
                Files.readAllBytes(new File(files, "master.bin").toPath()));
        assertArrayEquals(aes(Cipher.ENCRYPT_MODE, plain[0][1], receiver.slaveKey),
                Files.readAllBytes(new File(files, "slave.bin").toPath()));
        // The receiver, by contrast, holds the decrypted 1.1 images for both chips.
        assertArrayEquals(plain[0][1], receiver.slaveImage());
        assertArrayEquals(plain[0][0], receiver.masterImage());
        server.stop();
    }
}
