package com.dalnolio.truedx.android.e2e;

import static com.dalnolio.truedx.android.e2e.HomeScreens.cell;
import static com.dalnolio.truedx.android.e2e.HomeScreens.grid;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.MAVLink.TRUEDX.msg_trued_x_all_channel_mode;
import com.MAVLink.TRUEDX.msg_trued_x_saved_channel_mode;
import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Receiver;
import standin.TrueDXHost;

/** The All channels tab pages through the bands and selects or saves a channel. */
@RunWith(RobolectricTestRunner.class)
public class AllChannelsTest {

    /** The page the pager shows now. */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }

    /** Swipes right to left across the pager, then lets the screen draw until the page settles. */
    private static void swipe(ViewPager pager) {
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() * 0.9f, y = pager.getHeight() / 2f, step = pager.getWidth() * 0.07f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - step * i, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - step * 10, y, 0));
        View screen = pager.getRootView();
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            TrueDXHost.idle(16);
            screen.draw(new Canvas(frame));
        }
    }

    private static String band(String band) {
        return String.format("%1$s1 %1$s2 %1$s3 %1$s4 / %1$s5 %1$s6 %1$s7 %1$s8", band);
    }

    @Test
    public void pagesSelectAndSave() throws Exception {
        Receiver receiver = TrueDXHost.receiverInRange("All", "C0:FF:EE:00:00:05", false);
        receiver.setActiveChannel(18); // E3
        HomeActivity home = HomeScreens.home();

        // Switching tabs tells the receiver the mode; the pager opens on the active channel's band.
        home.findViewById(R.id.navigation_allchannels).performClick();
        TrueDXHost.idle(500);
        assertEquals(msg_trued_x_all_channel_mode.MAVLINK_MSG_ID_TRUED_X_ALL_CHANNEL_MODE, receiver.mode());
        assertEquals("ALL CHANNELS", ((TextView) home.findViewById(R.id.title_menu)).getText().toString());
        ViewPager pager = home.findViewById(R.id.allChannelsFragment);
        assertEquals("E1 E2 [E3] E4 / E5 E6 E7 E8", grid(shownPage(pager)));

        // Swiping goes on through F, C, L and round to A and B.
        for (String next : new String[] {"F", "C", "L", "A", "B"}) {
            swipe(pager);
            assertEquals(band(next), grid(shownPage(pager)));
        }
        // Only the shown band and its neighbours stay; the pages left behind are removed.
        assertEquals(3, home.getSupportFragmentManager().findFragmentById(R.id.allChannelsFragment)
                .getChildFragmentManager().getFragments().size());

        // A tap selects the channel on the receiver (status 5).
        cell(shownPage(pager), "B5").performClick();
        TrueDXHost.idle(500);
        assertEquals(12, receiver.activeChannel());
        assertEquals("B1 B2 B3 B4 / [B5] B6 B7 B8", grid(shownPage(pager)));
        assertEquals("5809 MHZ", ((TextView) home.findViewById(R.id.channel_frequency)).getText().toString());

        // A long press asks, then saves and selects it (status 6).
        cell(shownPage(pager), "B7").performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save and active this channel?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TrueDXHost.idle(500);
        assertEquals(14, receiver.activeChannel());
        assertEquals("B1 B2 B3 B4 / B5 B6 [B7] B8", grid(shownPage(pager)));

        // Back on Saved channels: the mode message again, and the saved channel is there, active.
        home.findViewById(R.id.navigation_savedchannels).performClick();
        TrueDXHost.idle(500);
        assertEquals(msg_trued_x_saved_channel_mode.MAVLINK_MSG_ID_TRUED_X_SAVED_CHANNEL_MODE, receiver.mode());
        assertEquals("A1 B2 E3 F4 / [B7]", grid(home.findViewById(R.id.savedChannelsFragment)));
    }
}
