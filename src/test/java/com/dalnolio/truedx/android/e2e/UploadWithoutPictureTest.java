/*
 * Checks that pressing Upload on the Boot logo tab with no picture picked shows nothing and sends
 * no logo to the receiver.
 */
package com.dalnolio.truedx.android.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Receiver;
import standin.TrueDXHost;

/** A harmless mistake on the Boot logo tab: Upload before any picture is picked sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class UploadWithoutPictureTest {

    @Test
    public void uploadWithoutPictureSendsNothing() throws Exception {
        Receiver receiver = TrueDXHost.receiverInRange("Logo", "C0:FF:EE:00:00:16", false);
        HomeActivity home = HomeScreens.home();
        home.findViewById(R.id.navigation_bootlogo).performClick();
        // Clears toasts raised while reaching the tab, so the null check at the end sees only
        // toasts from the Upload tap.
        ShadowToast.reset();

        home.findViewById(R.id.button_upload).performClick();
        // Two seconds give any upload that did start time to reach the receiver or show progress.
        TrueDXHost.idle(2000);
        assertNull(receiver.logo());
        assertEquals(View.GONE, home.findViewById(R.id.uploadProgressBar).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
