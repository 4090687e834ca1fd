/*
 * Checks the Saved channels grid on Home: a tap selects a channel on the receiver and the screen
 * follows, and a long press confirmed in a dialog deletes one. The grid helper renders the cells
 * as one string in which brackets mark the selected channel, so each assertion compares the whole
 * grid at once.
 */
package com.dalnolio.truedx.android.e2e;

import static com.dalnolio.truedx.android.e2e.HomeScreens.cell;
import static com.dalnolio.truedx.android.e2e.HomeScreens.grid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Receiver;
import standin.TrueDXHost;

/** The Saved channels tab shows, selects and deletes the receiver's saved channels. */
@RunWith(RobolectricTestRunner.class)
public class SavedChannelsTest {

    @Test
    public void tapSelectsAndLongPressDeletes() throws Exception {
        Receiver receiver = TrueDXHost.receiverInRange("Saved", "C0:FF:EE:00:00:04", false);
        HomeActivity home = HomeScreens.home();
        View grid = home.findViewById(R.id.savedChannelsFragment);
        assertEquals("[A1] B2 E3 F4", grid(grid));

        // A tap selects it on the receiver (status 5); the receiver's heartbeat redraws the screen.
        cell(grid, "E3").performClick();
        TrueDXHost.idle(500);
        // Channel 18 is the one the grid shows as E3; the title and frequency checked next are
        // expected once the receiver's heartbeat has arrived within the 500 ms.
        assertEquals(18, receiver.activeChannel());
        assertEquals("A1 B2 [E3] F4", grid(grid));
        assertEquals("E3", ((TextView) home.findViewById(R.id.channel_title)).getText().toString());
        assertEquals("5665 MHZ", ((TextView) home.findViewById(R.id.channel_frequency)).getText().toString());

        // A long press asks, then deletes it on the receiver (status 7).
        cell(grid, "B2").performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this channel?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TrueDXHost.idle(500);
        // After the delete, the receiver's list no longer holds B2's entry, keeps E3's 18 among
        // the remaining entries in grid order, and reads 255 in the later slots.
        assertArrayEquals(new short[] {0, 18, 27, 255, 255, 255, 255, 255}, receiver.savedChannels());
        // The selection mark stays on E3 after B2 is removed.
        assertEquals("A1 [E3] F4", grid(grid));
    }
}
