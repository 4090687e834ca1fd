package com.dalnolio.truedx.android;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.dalnolio.truedx.android.ui.laucher.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void opens() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationTrueDX);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.devicesListView));
    }
}
