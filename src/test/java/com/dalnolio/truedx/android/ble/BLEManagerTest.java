/*
 * Checks that stopping the scan leaves an open GATT link alone: the Rig's GATT stays unclosed, and
 * sendData still writes the given bytes unchanged.
 */
package com.dalnolio.truedx.android.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.dalnolio.truedx.android.Rig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BLEManagerTest {

    @Test public void stoppingTheScanKeepsTheLink() {
        Rig rig = new Rig().connect(Rig.NO_LISTENER);
        rig.sent();
        BLEScanner.Companion.getInstance().stopScan();
        assertFalse(shadowOf(rig.gatt).isClosed());
        BLEManager.Companion.getInstance().sendData(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, rig.sent());
    }
}
