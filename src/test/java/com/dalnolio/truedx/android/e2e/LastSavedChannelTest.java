/*
 * Opens Home for a receiver with four saved channels and deletes B2, E3 and F4, each by long-press
 * and confirmation, leaving only A1. A long-press on A1 must then toast instead of opening a
 * dialog, and must leave the grid and the receiver's saved table unchanged.
 */
package com.dalnolio.truedx.android.e2e;

import static com.dalnolio.truedx.android.e2e.HomeScreens.cell;
import static com.dalnolio.truedx.android.e2e.HomeScreens.grid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.view.View;

import com.dalnolio.truedx.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Receiver;
import standin.TrueDXHost;

/** A harmless mistake on the Saved channels tab: the last saved channel can't be deleted. */
@RunWith(RobolectricTestRunner.class)
public class LastSavedChannelTest {

    @Test
    public void lastSavedChannelStays() throws Exception {
        Receiver receiver = TrueDXHost.receiverInRange("Saved", "C0:FF:EE:00:00:14", false);
        View grid = HomeScreens.home().findViewById(R.id.savedChannelsFragment);
        for (String title : new String[] {"B2", "E3", "F4"}) {
            // Each long-press opens a confirmation dialog, and its positive button deletes that
            // channel.
            cell(grid, title).performLongClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the deletion reach the receiver and the grid redraw before the next long-press.
            TrueDXHost.idle(500);
        }
        assertEquals("[A1]", grid(grid));
        // Clears the recorded dialogs, so the later assertNull proves no new dialog opened.
        ShadowAlertDialog.reset();

        cell(grid, "A1").performLongClick();
        TrueDXHost.idle(500);
        assertEquals("Can not delete last channel!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The receiver's saved table is 8 shorts: the first slot 0 and the other seven 255, the
        // same after the refused delete.
        assertArrayEquals(new short[] {0, 255, 255, 255, 255, 255, 255, 255}, receiver.savedChannels());
        assertEquals("[A1]", grid(grid));
    }
}
