/*
 * Drives the bootloader-mode firmware update twice against a local HTTP server. The server's
 * replies come from two mutable fields, chosen by whether the query contains the master chip's
 * key. The first pass gets plain text that is not JSON. The second pass, after a Reload from the
 * launcher's menu, gets a master URL but an empty JSON object for the slave. Each pass waits for
 * the update screen to finish and expects the same firmware error toast.
 */
package com.dalnolio.truedx.android.e2e;

import static com.dalnolio.truedx.android.e2e.FirmwareSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.Receiver;
import standin.TrueDXHost;

/** The bootloader-mode update with a firmware server whose answer gives no file address: the screen tells and closes. */
@RunWith(RobolectricTestRunner.class)
public class BootloaderAnswerWithoutUrlTest {
    /**
     * Volatile because the server's handler thread reads these while the test thread rewrites them
     * between passes; both start as text that is not JSON.
     */
    private volatile String masterAnswer = "Service unavailable", slaveAnswer = "Service unavailable";

    @Test
    public void answersWithoutUrlToastAndClose() throws Exception {
        Receiver receiver = TrueDXHost.receiverInRange("Desk", "C0:FF:EE:00:11:02", true);
        // Arrays.copyOf pads a shorter id with zeros or cuts a longer one to 32 bytes before Utils
        // turns it into the key the query is matched against.
        String masterKey = Utils.INSTANCE.getDeviceId(Arrays.copyOf(receiver.masterId, 32));
        // Any query not containing the master key, the slave's included, gets slaveAnswer.
        HttpServer server = answering(query -> query.contains(masterKey) ? masterAnswer : slaveAnswer);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The master's answer is no JSON.
        TrueDXHost.grantAndLocationOn();
        Activity launcher = TrueDXHost.launch();
        TrueDXHost.bluetoothOn();
        Activity update = tapListed(launcher);
        until(update::isFinishing, 20000);
        assertEquals("Get Firmware error. Please try again", ShadowToast.getTextOfLatestToast());

        // Reload and again: the master's file is named, the slave's answer has no url.
        masterAnswer = "{\"url\":\"" + base + "/master.bin\"}";
        slaveAnswer = "{}";
        // Clears the first pass's toast so the second assertion can only pass on a new one.
        ShadowToast.reset();
        ((Toolbar) launcher.findViewById(androidx.appcompat.R.id.action_bar)).getMenu()
                .performIdentifierAction(R.id.menumain_reload, 0);
        update = tapListed(launcher);
        until(update::isFinishing, 20000);
        assertEquals("Get Firmware error. Please try again", ShadowToast.getTextOfLatestToast());
        server.stop(0);
    }
}
