/*
 * Opens Settings row 1 from Home, picks only a master file through the chooser, waits for its
 * check mark, and taps Update. The screen must toast that both files are needed and stay open, and
 * the receiver must not be in its bootloader.
 */
package com.dalnolio.truedx.android.e2e;

import static com.dalnolio.truedx.android.e2e.FirmwareSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import com.dalnolio.truedx.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.Receiver;
import standin.TrueDXHost;

/** A harmless mistake in Update Firmware Local: Update with the slave file not picked. */
@RunWith(RobolectricTestRunner.class)
public class LocalUpdateMissingFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void missingSlaveFileToastsAndSendsNothing() throws Exception {
        Receiver receiver = TrueDXHost.receiverInRange("Desk", "C0:FF:EE:00:10:03", false);
        File master = tmp.newFile("truedx_master.bin");
        // 1024 bytes of seeded random content, enough for the screen to accept the master file.
        Files.write(master.toPath(), image(1024, 1));

        Activity local = settingsRow(tapReceiver(), 1);
        pick(local, R.id.btn_select_master, master);
        // Waits for the check mark, so Update is tapped only after the master file has been taken.
        until(() -> local.findViewById(R.id.check_master).getVisibility() == View.VISIBLE, 10000);
        local.findViewById(R.id.btn_updateFirmware).performClick();
        TrueDXHost.idle(1000);
        assertEquals("Please select Master Firmware and Slave Firmware before click Update button",
                ShadowToast.getTextOfLatestToast());
        assertFalse(local.isFinishing());
        // Shows that the missing slave file stopped the update before anything put the receiver
        // into its bootloader.
        assertFalse(receiver.inBootloader());
    }
}
