package com.dalnolio.truedx.android.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.ui.fragment.bootlogo.BootLogoViewModel;
import com.dalnolio.truedx.android.ui.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.Receiver;
import standin.TrueDXHost;

/** A picked picture becomes the boot logo, and Upload sends it to the receiver. */
@RunWith(RobolectricTestRunner.class)
public class BootLogoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void picksAndUploadsLogo() throws Exception {
        Receiver receiver = TrueDXHost.receiverInRange("Logo", "C0:FF:EE:00:00:06", false);
        HomeActivity home = HomeScreens.home();
        home.findViewById(R.id.navigation_bootlogo).performClick();

        // A picture file: its left half white, its right half black.
        BufferedImage picture = new BufferedImage(256, 124, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 128; x++) for (int y = 0; y < 124; y++) picture.setRGB(x, y, 0xFFFFFF);
        File file = folder.newFile("logo.png");
        ImageIO.write(picture, "png", file);

        // Select picture opens the chooser for any file; the picked one comes back to the tab.
        home.findViewById(R.id.button_selectPic).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TrueDXHost.idle(100);

        // The converted logo shows: light on the left, dark on the right.
        Bitmap shown = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.imgBootLogoId)).getDrawable()).getBitmap();
        assertSame(BootLogoViewModel.bootLogo, shown);
        assertEquals(Color.WHITE, shown.getPixel(10, 30));
        assertEquals(Color.BLACK, shown.getPixel(shown.getWidth() - 10, 30));

        // Upload sends it with a progress bar and a toast; the receiver keeps what the app made.
        // (The upload task runs on the main thread here, so the receiver's ACKs can't overtake its writes.)
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowToast.reset();
        home.findViewById(R.id.button_upload).performClick();
        TrueDXHost.idle(500);
        assertEquals("Upload boot logo successful!", ShadowToast.getTextOfLatestToast());
        ProgressBar progress = home.findViewById(R.id.uploadProgressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        TrueDXHost.idle(1000);
        assertEquals(View.GONE, progress.getVisibility());
        short[] logo = BootLogoViewModel.bootLogoShorts;
        byte[] kept = receiver.logo();
        assertEquals(logo.length, kept.length);
        for (int i = 0; i < logo.length; i++) assertEquals("byte " + i, logo[i], kept[i] & 0xFF);
    }
}
