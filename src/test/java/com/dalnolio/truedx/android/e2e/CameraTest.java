package com.dalnolio.truedx.android.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.ui.camera.CameraActivity;
import com.dalnolio.truedx.android.ui.fragment.bootlogo.BootLogoViewModel;
import com.dalnolio.truedx.android.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import standin.CameraScene;
import standin.TrueDXHost;

/** A photo taken in the camera screen becomes the boot logo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraScene.class)
public class CameraTest {

    @Test
    public void photoBecomesBootLogo() throws Exception {
        TrueDXHost.receiverInRange("Camera", "C0:FF:EE:00:00:07", false);
        HomeActivity home = HomeScreens.home();
        home.findViewById(R.id.navigation_bootlogo).performClick();

        // The scene in front of the camera, as the sensor takes it (landscape).
        BufferedImage scene = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        scene.getGraphics().fillOval(100, 40, 120, 100);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(scene, "jpg", jpeg);
        CameraScene.show(jpeg.toByteArray());

        // Camera opens the camera screen; its capture button takes the photo and closes it.
        home.findViewById(R.id.button_camera).performClick();
        Intent request = shadowOf(home).peekNextStartedActivityForResult().intent;
        Activity camera = TrueDXHost.startedActivity(home);
        assertTrue(camera instanceof CameraActivity);
        camera.findViewById(R.id.imgCapure).performClick();
        for (int i = 0; i < 200 && !camera.isFinishing(); i++) {
            TrueDXHost.idle(10);
            Thread.sleep(20);
        }
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

        // Back in the tab, the photo is the logo shown, ready for Upload. (Robolectric's legacy
        // graphics, the only kind on Linux Arm, draws no pixels into a rotated bitmap, so the
        // logo's content can't be compared here; BootLogoTest compares a picked picture's.)
        ImageView logo = home.findViewById(R.id.imgBootLogoId);
        assertNull(logo.getDrawable());
        shadowOf(home).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Bitmap shown = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        assertSame(BootLogoViewModel.bootLogo, shown);
        assertEquals(128, shown.getWidth());
        assertEquals(62, shown.getHeight());
        assertEquals(992, BootLogoViewModel.bootLogoShorts.length);
    }
}
