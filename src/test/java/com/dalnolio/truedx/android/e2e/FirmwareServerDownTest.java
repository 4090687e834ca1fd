/*
 * Starts a firmware server on an empty folder and stops it at once, so nothing answers the
 * request. It then opens Settings row 0 from Home and expects the network error toast and the
 * screen closing.
 */
package com.dalnolio.truedx.android.e2e;

import static com.dalnolio.truedx.android.e2e.FirmwareSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.TrueDXHost;

/** A harmless mistake: Update Firmware with the firmware server unreachable. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareServerDownTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unreachableServerToastsAndCloses() throws Exception {
        TrueDXHost.receiverInRange("Desk", "C0:FF:EE:00:09:02", false);
        // Stopped before any request is made, so the app's request fails to connect rather than
        // getting an empty answer.
        TrueDXHost.startServer(tmp.newFolder()).stop();

        Activity update = settingsRow(tapReceiver(), 0);
        // The screen must close by itself within 20 seconds.
        until(update::isFinishing, 20000);
        assertEquals("Error on checking new Firmware. Please make sure you turn on Network", ShadowToast.getTextOfLatestToast());
    }
}
