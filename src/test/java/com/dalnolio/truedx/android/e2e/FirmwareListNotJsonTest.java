/*
 * Points the app at a local server that answers every query with plain text, then opens Settings
 * row 0 from Home. The screen it opens must finish with the network error toast.
 */
package com.dalnolio.truedx.android.e2e;

import static com.dalnolio.truedx.android.e2e.FirmwareSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.TrueDXHost;

/** Update Firmware with a server that answers with a page that is no JSON: the check tells and closes. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareListNotJsonTest {

    @Test
    public void anAnswerThatIsNoJsonToastsAndCloses() throws Exception {
        TrueDXHost.receiverInRange("Desk", "C0:FF:EE:00:09:03", false);
        // The same reply for every query, whatever it asks.
        HttpServer server = answering(query -> "Service unavailable");

        Activity update = settingsRow(tapReceiver(), 0);
        // Twenty seconds of 50 ms looper steps for the failed check to close the screen.
        until(update::isFinishing, 20000);
        assertEquals("Error on checking new Firmware. Please make sure you turn on Network", ShadowToast.getTextOfLatestToast());
        server.stop(0);
    }
}
