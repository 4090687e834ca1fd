/*
 * Walks the launcher from a cold start with Bluetooth and location off. It asks for fine location;
 * once that is granted, it shows a Bluetooth dialog and opens location settings, while the list
 * stays empty under the wave animation. Turning both on lets the scan list the one receiver and
 * hide the wave, and the Reload menu item clears the list and repeats the scan.
 */
package com.dalnolio.truedx.android.e2e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dalnolio.truedx.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.TrueDXHost;

/** The launcher asks for location, warns while Bluetooth and location are off, then scans and lists the receiver. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static final String MAC = "C0:FF:EE:00:00:01";

    @Test
    public void asksWarnsScansAndReloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TrueDXHost.receiverInRange("Demo", MAC, false);
        // Both start off, so the permission result below meets the off state and raises the dialog
        // and the settings screen.
        BluetoothAdapter.getDefaultAdapter().disable();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity launcher = TrueDXHost.launch();

        // First run: the launcher asks for fine location.
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // Granted while Bluetooth and location are off: a dialog asks for Bluetooth, location settings open.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Granting on the shadow does not notify the activity, so the callback is called directly
        // with the same request code and a granted result.
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Please turn on Bluetooth"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
        // Even after the dialog is accepted, the list is still empty a second later and the wave
        // stays visible.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ListView list = launcher.findViewById(R.id.devicesListView);
        View wave = launcher.findViewById(R.id.siriWaveView);
        TrueDXHost.idle(1000);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, wave.getVisibility());

        // Location and Bluetooth on: the scan lists the receiver without its TDX_ prefix.
        TrueDXHost.grantAndLocationOn();
        TrueDXHost.bluetoothOn();
        TrueDXHost.idle(1000);
        // One item shows that the scan listed the single receiver exactly once.
        assertEquals(1, list.getCount());
        // Each row shows the name and the address on two lines.
        assertEquals("Demo\n" + MAC, ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, wave.getVisibility());

        // Reload empties the list (the wave shows) and scans again.
        Menu menu = ((Toolbar) launcher.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.menumain_reload).isVisible());
        // The list empties and the wave shows before any idling, so the reload clears at once. The
        // count of 1 after the next scan shows the receiver is not listed twice.
        menu.performIdentifierAction(R.id.menumain_reload, 0);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, wave.getVisibility());
        TrueDXHost.idle(1000);
        assertEquals(1, list.getCount());
        assertEquals(View.GONE, wave.getVisibility());
    }
}
