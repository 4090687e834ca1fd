/*
 * Sends TRUEDX MAVLink messages through MavLinkFramingHelper and checks what comes out. Each
 * message is encoded, cut into pieces by Utils.divideData, fed to the framer piece by piece, and
 * the decoded message is read back. The tests check four things: each message type returns with
 * the same class and toString, response codes come through, a one-bit change in any byte gives no
 * message, and MavLinkUtils builds the all-channels select, save and mode messages with the
 * expected id and status.
 */
package com.dalnolio.truedx.android.utils;

import static org.junit.Assert.*;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkMessage;
import com.MAVLink.TRUEDX.*;
import com.dalnolio.truedx.android.Rig;
import com.dalnolio.truedx.android.ui.home.ScreenMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MavLinkFrameTest {
    /**
     * The helper is shared across the tests and keeps its state between calls, so read resets it
     * before every frame.
     */
    private final MavLinkFramingHelper framing = MavLinkFramingHelper.Companion.getFramingHelper();

    /** Feeds a frame to the framer in 20-byte BLE pieces, as the exchangers hand them on. */
    private MAVLinkMessage read(byte[] frame) {
        // Without this reset, bytes left over from a previous or rejected frame could join the
        // next one.
        framing.reset();
        for (byte[] piece : Utils.INSTANCE.divideData(frame)) framing.handleReceivedData(piece);
        // Gives null when the pieces held no complete, valid frame; the one-byte test relies on
        // this.
        return framing.getMavLinkMessage();
    }

    private static msg_trued_x_heartbeat heartbeat() {
        msg_trued_x_heartbeat hb = new msg_trued_x_heartbeat();
        for (int i = 0; i < 16; i++) {
            // Master key bytes run 0x80 to 0x8F and slave key bytes run 0x30 to 0x3F. Because the
            // two arrays differ, a swap or shift between them would change toString.
            hb.key_master[i] = (short) (0x80 + i);
            hb.key_slave[i] = (short) (0x30 + i);
        }
        hb.product_kind_master[0] = 1; hb.hw_ver_master[1] = 2; hb.fw_ver_master[0] = 3;
        hb.product_kind_slave[1] = 4; hb.hw_ver_slave[0] = 5; hb.fw_ver_slave[1] = 6;
        hb.mode = 34; hb.select_all_chan = 47; hb.profile = 7; hb.selected_index = 2;
        hb.channel_index_1 = 0; hb.channel_index_2 = 9; hb.channel_index_3 = 47; hb.channel_index_8 = 255;
        hb.rssia = 200; hb.rssib = 67;
        return hb;
    }

    @Test public void everyMessageReadsBackFromItsPieces() {
        msg_trued_x_pair_device_response pair = new msg_trued_x_pair_device_response();
        pair.pair_state_status = 3;
        pair.response_code = 235;
        msg_trued_x_heartbeat hb = heartbeat();
        hb.response_code = 235;
        msg_trued_x_all_channel_mode all = new msg_trued_x_all_channel_mode();
        all.transmit_status = 6; all.channel_index = 47;
        msg_trued_x_saved_channel_mode saved = new msg_trued_x_saved_channel_mode();
        saved.transmit_status = 7; saved.channel_index = 9;
        msg_trued_x_all_channel_mode_dummy allMode = new msg_trued_x_all_channel_mode_dummy();
        allMode.transmit_status = 1;
        msg_trued_x_saved_channel_mode_dummy savedMode = new msg_trued_x_saved_channel_mode_dummy();
        savedMode.transmit_status = 2;
        msg_trued_x_update_firmware_master master = new msg_trued_x_update_firmware_master();
        master.transmit_status = 3;
        MAVLinkMessage[] messages = {hb, pair, new msg_trued_x_update_logo_response(), all, saved, allMode, savedMode, master};
        for (MAVLinkMessage m : messages) {
            MAVLinkPacket packet = m.pack();
            // Every frame in the loop carries code 235; a different code, 234, is checked
            // separately further down.
            packet.response_code = 235;
            MAVLinkMessage got = read(packet.encodePacket());
            // pack() stamps fixed ids on the packet, not on the message.
            m.sysid = packet.sysid;
            m.compid = packet.compid;
            // The class check catches frames decoded as the wrong type. toString then stands in
            // for a field-by-field comparison.
            assertEquals(m.getClass(), got.getClass());
            assertEquals(m.toString(), got.toString());
        }
        // Even when packed without setting a response code, the heartbeat keeps its channel index,
        // 47, which is the last one.
        msg_trued_x_heartbeat gotHb = (msg_trued_x_heartbeat) read(hb.pack().encodePacket());
        assertEquals(47, gotHb.select_all_chan);
        MAVLinkPacket ack = new msg_trued_x_update_logo_response().pack();
        // Because 234 differs from the 235 used above, this shows the code is read from each frame
        // rather than fixed by the framer.
        ack.response_code = 234;
        assertEquals(234, ((msg_trued_x_update_logo_response) read(ack.encodePacket())).response_code);

        // The app's logo message (id 6, the longest) reads back as the receiver reads it.
        msg_trued_x_update_logo logo = new msg_trued_x_update_logo();
        logo.sum_pac = 9; logo.num_pac = 8;
        for (int i = 0; i < logo.logo.length; i++) logo.logo[i] = (short) (255 - i);
        byte[] frame = logo.pack().encodePacket();
        // A frame this long spans many pieces, so the framer has to join them across every read
        // call.
        assertEquals(264, frame.length);
        assertNotNull(read(frame));
        // Here the framer's result only has to be non-null. The logo fields are compared through
        // the packet from Rig.parse instead.
        msg_trued_x_update_logo gotLogo = new msg_trued_x_update_logo(Rig.parse(frame));
        assertEquals(9, gotLogo.sum_pac);
        assertEquals(8, gotLogo.num_pac);
        assertArrayEquals(logo.logo, gotLogo.logo);
    }

    @Test public void aFrameWithOneByteChangedGivesNoMessage() {
        byte[] frame = heartbeat().pack().encodePacket();
        assertNotNull(read(frame));
        for (int i = 0; i < frame.length; i++) {
            // Cloning makes each pass differ from the good frame in exactly one bit of one byte.
            byte[] bad = frame.clone();
            // Bit 0 is flipped in turn at every position, from the first byte through the
            // checksum. A changed length, id or payload byte must all be rejected.
            bad[i] ^= 0x01;
            assertNull("byte " + i, read(bad));
        }
    }

    @Test public void allChannelsTabSelectsSavesAndSetsItsMode() {
        msg_trued_x_all_channel_mode select = (msg_trued_x_all_channel_mode)
                read(MavLinkUtils.INSTANCE.getActiveChannelMessage((short) 47, ScreenMode.ALL_CHANNELS));
        assertEquals(34, select.msgid);
        // Selecting from the all-channels screen gives status 5, while select-and-save below gives
        // 6. Both use message id 34.
        assertEquals(5, select.transmit_status);
        assertEquals(47, select.channel_index);
        msg_trued_x_all_channel_mode save = (msg_trued_x_all_channel_mode)
                read(MavLinkUtils.INSTANCE.getActiveAndSaveChannelMessage((short) 20));
        assertEquals(34, save.msgid);
        assertEquals(6, save.transmit_status);
        assertEquals(20, save.channel_index);
        // The mode message has the same id 34 as the select message, yet it reads back as the
        // dummy class.
        MAVLinkMessage mode = read(MavLinkUtils.INSTANCE.getActiveModeMessage(ScreenMode.ALL_CHANNELS));
        assertTrue(mode instanceof msg_trued_x_all_channel_mode_dummy);
        assertEquals(34, mode.msgid);
    }
}
