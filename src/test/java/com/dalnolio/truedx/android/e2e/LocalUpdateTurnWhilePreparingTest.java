/*
 * Checks that recreating the Update Firmware Local screen does not crash while work started by
 * picking a file is still pending. That background work is held in a list, the activity is
 * recreated, and only then is the held work run.
 */
package com.dalnolio.truedx.android.e2e;

import static com.dalnolio.truedx.android.e2e.FirmwareSteps.*;

import android.app.Activity;

import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.utils.AppConstant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import standin.TrueDXHost;

/** Update Firmware Local with the phone turned while a picked file is being re-keyed: the screen is made again, with no crash. */
@RunWith(RobolectricTestRunner.class)
public class LocalUpdateTurnWhilePreparingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void turningThePhoneWhileAFileIsPrepared() throws Exception {
        TrueDXHost.receiverInRange("Desk", "C0:FF:EE:00:10:02", false);
        File masterFile = tmp.newFile("truedx_master.bin");
        Files.write(masterFile.toPath(), aes(Cipher.ENCRYPT_MODE, image(3088, 1), AppConstant.INSTANCE.getKEY_DEFAULT_DECRYPT()));

        Activity local = settingsRow(tapReceiver(), 1);
        List<Runnable> background = new ArrayList<>();
        // Set after the screen opens, so only tasks started by the pick are captured; nothing in
        // the list runs until the forEach below.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        pick(local, R.id.btn_select_master, masterFile);
        local.recreate();
        background.forEach(Runnable::run);
        // The test passes when no exception comes out of the held work or out of the 100 ms of
        // callbacks it posts.
        TrueDXHost.idle(100);
    }
}
