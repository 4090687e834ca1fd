/*
 * Walks Home through one session. After the pairing tap it checks the channel title, frequency,
 * and both RSSI values and bars, and renders the screen to read the saved channel titles. It opens
 * Settings and Bluetooth info from the toolbar menu. Back shows a confirmation dialog whose No
 * keeps Home and the link. Dropping the link finishes Home with a toast, after which the launcher
 * reconnects the stored receiver and opens a new Home. A right swipe then finishes that Home with
 * the slide-out animation.
 */
package com.dalnolio.truedx.android.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.ui.deviceinfo.DeviceInfoActivity;
import com.dalnolio.truedx.android.ui.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import standin.Receiver;
import standin.TrueDXHost;

/** Home shows the receiver's status, opens its menus, asks on Back, closes on a disconnect and on a swipe right. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void statusMenusBackDisconnectAndSwipe() throws Exception {
        Receiver receiver = TrueDXHost.receiverInRange("Demo", "C0:FF:EE:00:00:01", false);
        TrueDXHost.grantAndLocationOn();
        Activity launcher = TrueDXHost.launch();
        TrueDXHost.bluetoothOn();
        TrueDXHost.idle(1000);
        shadowOf((ListView) launcher.findViewById(R.id.devicesListView)).performItemClick(0);
        TrueDXHost.idle(1000);

        // The first heartbeat opened Home; the next one (answering Home's mode message) brings RSSI A 45.
        receiver.rssiA = 45;
        Activity home = TrueDXHost.startedActivity(launcher);
        // Gives the heartbeat answering Home's mode message time to arrive and update the views.
        TrueDXHost.idle(500);
        assertEquals("A1", text(home, R.id.channel_title));
        assertEquals("5865 MHZ", text(home, R.id.channel_frequency));
        assertEquals("45%", text(home, R.id.rssiAValue));
        assertEquals("67%", text(home, R.id.rssiBValue));
        // Each bar's progress equals its percentage.
        assertEquals(45, ((ProgressBar) home.findViewById(R.id.rssiAProgressBar)).getProgress());
        assertEquals(67, ((ProgressBar) home.findViewById(R.id.rssiBProgressBar)).getProgress());
        // Renders Home to target/home.png and returns the texts read from it; the saved channel
        // titles must be among them.
        List<String> texts = TrueDXHost.screen(home, new File("target/home.png"));
        assertTrue(texts.containsAll(List.of("B2", "E3", "F4")));

        // Menu: Settings and Bluetooth info open their screens; Reload is hidden here.
        Menu menu = ((Toolbar) home.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        // The same Reload item other screens use is hidden on Home.
        assertFalse(menu.findItem(R.id.menumain_reload).isVisible());
        menu.performIdentifierAction(R.id.menumain_setting, 0);
        // Each menu action starts one activity, checked by its class in the order started.
        assertEquals(SettingActivity.class, TrueDXHost.startedActivity(home).getClass());
        menu.performIdentifierAction(R.id.menumain_bluetooth, 0);
        assertEquals(DeviceInfoActivity.class, TrueDXHost.startedActivity(home).getClass());

        // Back asks first; "No" stays.
        home.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit Application?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // BUTTON_NEGATIVE is the No answer.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TrueDXHost.idle(100);
        assertFalse(home.isFinishing());
        assertTrue(receiver.isConnected());

        // The link drops: Home closes, the launcher scans again and reconnects the stored receiver.
        receiver.dropLink();
        // Checked without idling: Home finishes as soon as the link drops.
        assertTrue(home.isFinishing());
        assertEquals("Device was disconnected!", ShadowToast.getTextOfLatestToast());
        TrueDXHost.idle(1000);
        // After a second the launcher has found Demo again and announces the reconnect; 2.5 more
        // seconds let it start a new Home.
        assertEquals("Reconnect to previous device: Demo", ShadowToast.getTextOfLatestToast());
        TrueDXHost.idle(2500);
        Activity again = TrueDXHost.startedActivity(launcher);

        // A swipe right closes Home with the slide animation.
        View swipe = again.findViewById(R.id.swipeViewGroup);
        long t = SystemClock.uptimeMillis();
        // Down at x=20, move to 150, up at 250 within 100 ms: 230 px to the right with only 10 px
        // of vertical drift, which counts as a right swipe.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 305, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 250, 310, 0));
        assertTrue(again.isFinishing());
        assertEquals(R.anim.slide_out_right, shadowOf(again).getPendingTransitionExitAnimationResourceId());
    }

    /**
     * Reads a TextView's current text as a plain string.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
