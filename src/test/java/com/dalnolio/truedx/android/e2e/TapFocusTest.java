package com.dalnolio.truedx.android.e2e;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.ui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.CameraScene;
import standin.TrueDXHost;

/** A tap on the camera's preview focuses where the finger is, on a spot its size. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraScene.class)
public class TapFocusTest {

    @Test
    public void tapFocusesUnderTheFinger() throws Exception {
        TrueDXHost.receiverInRange("Camera", "C0:FF:EE:00:00:07", false);
        HomeActivity home = HomeScreens.home();
        home.findViewById(R.id.navigation_bootlogo).performClick();
        home.findViewById(R.id.button_camera).performClick();
        Activity screen = TrueDXHost.startedActivity(home);

        // The phone makes the preview's surface (Robolectric makes none); its camera has a focus area.
        SurfaceView preview = (SurfaceView) ((ViewGroup) screen.findViewById(R.id.lnCamera)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(preview, "mCamera");
        shadowOf(camera.getParameters()).setMaxNumFocusAreas(1);

        // A 40 px finger in the middle of the 320x568 preview.
        MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
        finger.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = 160;
        at.y = 284;
        at.touchMajor = at.touchMinor = 40;
        long t = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[] {finger}, new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 0, 0, 0, 0));

        // The camera's area (-1000..1000 each way, turned a quarter to the screen) is centred and 40 px across.
        Rect area = camera.getParameters().getFocusAreas().get(0).rect;
        assertEquals(0, area.centerX(), 3);
        assertEquals(0, area.centerY(), 3);
        assertEquals(2000 * 40 / 568, area.width(), 3);
        assertEquals(2000 * 40 / 320, area.height(), 3);
    }
}
