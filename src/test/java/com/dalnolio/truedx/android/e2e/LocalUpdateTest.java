/*
 * Checks that firmware files picked from storage, encrypted with the app's default key, reach the
 * receiver as the original plain images. The test writes both files into a temporary folder and
 * opens the second Settings row. It picks each file and waits until both check marks show, then
 * starts the update and waits for the screen to finish.
 */
package com.dalnolio.truedx.android.e2e;

import static com.dalnolio.truedx.android.e2e.FirmwareSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.utils.AppConstant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;

import standin.Receiver;
import standin.TrueDXHost;

/** Settings, Update Firmware Local, with files kept under the default key. */
@RunWith(RobolectricTestRunner.class)
public class LocalUpdateTest {
    /**
     * Gives each run its own folder, so the two picked files are created fresh and removed after
     * the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rekeysAndSendsBothFiles() throws Exception {
        Receiver receiver = TrueDXHost.receiverInRange("Desk", "C0:FF:EE:00:10:01", false);
        byte[] key = AppConstant.INSTANCE.getKEY_DEFAULT_DECRYPT();
        byte[] master = image(3088, 1), slave = image(1200, 2);
        File masterFile = tmp.newFile("truedx_master.bin"), slaveFile = tmp.newFile("truedx_slave.bin");
        Files.write(masterFile.toPath(), aes(Cipher.ENCRYPT_MODE, master, key));
        Files.write(slaveFile.toPath(), aes(Cipher.ENCRYPT_MODE, slave, key));

        Activity local = settingsRow(tapReceiver(), 1);
        pick(local, R.id.btn_select_master, masterFile);
        pick(local, R.id.btn_select_slave, slaveFile);
        // The update button is pressed only after both check marks show, so both picked files have
        // been accepted first; the wait allows up to 10000 ms.
        until(() -> local.findViewById(R.id.check_master).getVisibility() == View.VISIBLE
                && local.findViewById(R.id.check_slave).getVisibility() == View.VISIBLE, 10000);

        local.findViewById(R.id.btn_updateFirmware).performClick();
        until(local::isFinishing, 120000);
        // The receiver is expected to hold the plain images, not the encrypted bytes that were
        // written to disk.
        assertArrayEquals(slave, receiver.slaveImage());
        assertArrayEquals(master, receiver.masterImage());
    }
}
