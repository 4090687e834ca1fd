/*
 * Serves valid firmware for both chips from a temporary folder, then blocks the master file's path
 * by creating a folder named master.bin in the app's external files directory. Tapping the
 * receiver opens the update, which must finish with the firmware error toast and leave the latest
 * wake lock released.
 */
package com.dalnolio.truedx.android.e2e;

import static com.dalnolio.truedx.android.e2e.FirmwareSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.dalnolio.truedx.android.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import standin.FirmwareServer;
import standin.Receiver;
import standin.TrueDXHost;

/** The bootloader-mode update on a phone whose storage can't take the master file: the screen tells and closes. */
@RunWith(RobolectricTestRunner.class)
public class BootloaderSaveFailsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aFileThatCantBeSavedToastsAndCloses() throws Exception {
        Receiver receiver = TrueDXHost.receiverInRange("Desk", "C0:FF:EE:00:11:03", true);
        File root = tmp.newFolder();
        // Both chips get the same 2048-byte image, each under Utils' key for its id padded or cut
        // to 32 bytes.
        for (byte[] id : new byte[][] {receiver.masterId, receiver.slaveId}) {
            FirmwareServer.addFirmware(root, Utils.INSTANCE.getDeviceId(Arrays.copyOf(id, 32)), "1.0", "1.0", image(2048, 1));
        }
        FirmwareServer server = TrueDXHost.startServer(root);
        // Where the master file goes there is a folder of that name.
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "master.bin").mkdirs());

        Activity update = tapReceiver();
        until(update::isFinishing, 20000);
        assertEquals("Get Firmware error. Please try again", ShadowToast.getTextOfLatestToast());
        // The failure path must not leave the most recently created wake lock held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        server.stop();
    }
}
