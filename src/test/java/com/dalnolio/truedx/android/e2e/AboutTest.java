/*
 * Drives the About screen the way a user reaches it. TrueDXHost grants access and starts the
 * launcher, and a click on the about button opens AboutActivity. The list rows are then read and
 * clicked in order. Each check reads Robolectric's shadows: the latest dialog, the clipboard and
 * the queue of started intents.
 */
package com.dalnolio.truedx.android.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.ui.about.AboutActivity;
import com.dalnolio.truedx.android.utils.AppConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.TrueDXHost;

/** The launcher's About shows the version; Support offers to copy the e-mail; website and policy open the browser. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void versionSupportWebsiteAndPolicy() throws Exception {
        // Grants the permissions and turns location on before launch, so the launcher starts in
        // that state.
        TrueDXHost.grantAndLocationOn();
        Activity launcher = TrueDXHost.launch();
        launcher.findViewById(R.id.btn_about).performClick();
        Activity about = TrueDXHost.startedActivity(launcher);
        assertEquals(AboutActivity.class, about.getClass());
        ListView rows = about.findViewById(R.id.settingListView);
        // cell reads the list's child views, which exist only after the list has been laid out, so
        // the looper runs first.
        TrueDXHost.idle(100);
        assertEquals("Software Version", cell(rows, 0, R.id.tv_setting_name));
        assertEquals("1.0.6", cell(rows, 0, R.id.tv_setting_value));
        assertEquals(AppConstant.INSTANCE.getEMAIL_TECH(), cell(rows, 1, R.id.tv_setting_value));

        // Support: a dialog naming the address, whose button copies it.
        shadowOf(rows).performItemClick(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message has text before the address, so only its end is compared.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(AppConstant.INSTANCE.getEMAIL_TECH()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the button's handler finish before the clipboard is read.
        TrueDXHost.idle(100);
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(AppConstant.INSTANCE.getEMAIL_TECH(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Website and policy open the browser.
        shadowOf(rows).performItemClick(2);
        // getNextStartedActivity removes the intent it returns, so the check for row 3 sees only
        // the intent that row started.
        Intent website = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(AppConstant.INSTANCE.getWEBSITE(), website.getDataString());
        shadowOf(rows).performItemClick(3);
        assertEquals(AppConstant.INSTANCE.getPRIMARY_POLICY(), shadowOf(about).getNextStartedActivity().getDataString());
    }

    /**
     * getChildAt counts visible children, so a row index matches a list position only while the
     * list is at its top.
     */
    private static String cell(ListView rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }
}
