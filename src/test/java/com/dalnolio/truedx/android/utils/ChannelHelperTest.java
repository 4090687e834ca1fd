/*
 * Checks that ChannelHelper lays out 48 channels as six bands of eight, in the band order A, B, E,
 * F, C, L, and that lookups by index, by title and by position agree with one another. Lookups
 * that fall outside that table give null.
 */
package com.dalnolio.truedx.android.utils;

import static org.junit.Assert.*;

import com.dalnolio.truedx.android.Rig;
import com.dalnolio.truedx.android.model.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelHelperTest {

    @Test public void indexPositionAndTitleFollowTheBandOrder() {
        Rig.fresh();
        ChannelHelper helper = ChannelHelper.Companion.getInstance();
        String bands = "ABEFCL";
        int[] firstMhz = {5865, 5733, 5705, 5740, 5658, 5362};
        for (int i = 0; i < 48; i++) {
            Channel channel = helper.getChannelByIndex((short) i);
            // For example, index 17 gives band bands.charAt(2) = 'E' and number 17 % 8 + 1 = 2, so
            // the title is E2.
            String title = bands.charAt(i / 8) + "" + (i % 8 + 1);
            assertEquals(title, channel.getTitle().get());
            if (i % 8 == 0) assertEquals(firstMhz[i / 8], channel.getFrequency().get());
            // The position is the band's place in the order, so channel 17 sits at position 2.
            assertEquals(i / 8, helper.getPosition(channel));
            assertSame(channel, helper.getChannelByTitle(title));
        }
        assertEquals(5621, helper.getChannelByIndex((short) 47).getFrequency().get());
        // Indices outside 0..47, and titles in lower case, give null rather than throwing.
        assertNull(helper.getChannelByIndex((short) 48));
        assertNull(helper.getChannelByIndex((short) -1));
        assertNull(helper.getChannelByTitle("a1"));
    }
}
