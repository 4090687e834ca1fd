/*
 * Checks that picking a master file with the wrong name is refused with a toast and leaves the
 * master check mark hidden.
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

import standin.TrueDXHost;

/** A harmless mistake in Update Firmware Local: a master file with another name. */
@RunWith(RobolectricTestRunner.class)
public class LocalUpdateWrongFileNameTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wrongFileNameToasts() throws Exception {
        TrueDXHost.receiverInRange("Desk", "C0:FF:EE:00:10:02", false);
        Activity local = settingsRow(tapReceiver(), 1);
        // The file is empty and carries the slave file's name; the toast quotes the master file
        // name the screen expects.
        pick(local, R.id.btn_select_master, tmp.newFile("truedx_slave.bin"));
        assertEquals("Please select correct Master Firmware: truedx_master.bin", ShadowToast.getTextOfLatestToast());
        // The check mark stays INVISIBLE rather than GONE for a refused file.
        assertEquals(View.INVISIBLE, local.findViewById(R.id.check_master).getVisibility());
    }
}
