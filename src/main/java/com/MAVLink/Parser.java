package com.MAVLink;

import com.MAVLink.TRUEDX.*;

/**
 * Reads frames one byte at a time. Bytes before a 0xFD are skipped; a frame with an unknown
 * message id or a bad checksum is dropped.
 */
public class Parser {

    private final byte[] buf = new byte[255 + MAVLinkPacket.NON_PAYLOAD_LEN];
    private int count;

    /**
     * @param c the next received byte, 0 to 255
     * @return the packet once a whole frame with a good checksum is read, else null
     */
    public MAVLinkPacket mavlink_parse_char(int c) {
        if (count == 0 && c != MAVLinkPacket.MAVLINK_STX) {
            return null;
        }
        buf[count++] = (byte) c;
        if (count < 2 || count < (buf[1] & 0xFF) + MAVLinkPacket.NON_PAYLOAD_LEN) {
            return null;
        }
        count = 0;
        int len = buf[1] & 0xFF;
        int end = MAVLinkPacket.HEADER_LEN + len;
        int msgid = (buf[7] & 0xFF) | (buf[8] & 0xFF) << 8 | (buf[9] & 0xFF) << 16;
        int crcExtra = crcExtra(msgid);
        if (crcExtra < 0 || CRC.calculate(buf, 1, end, crcExtra) != ((buf[end] & 0xFF) | (buf[end + 1] & 0xFF) << 8)) {
            return null;
        }
        MAVLinkPacket packet = new MAVLinkPacket(len);
        packet.sysid = buf[5] & 0xFF;
        packet.compid = buf[6] & 0xFF;
        packet.msgid = msgid;
        packet.crc_extra = crcExtra;
        packet.response_code = buf[10] & 0xFF;
        System.arraycopy(buf, MAVLinkPacket.HEADER_LEN, packet.payload.data, 0, len);
        return packet;
    }

    private static int crcExtra(int msgid) {
        switch (msgid) {
            case msg_trued_x_pair_device.MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE:
                return msg_trued_x_pair_device.MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE_CRC;
            case msg_trued_x_update_firmware_master.MAVLINK_MSG_ID_TRUED_X_UPDATE_FIRMWARE_MASTER:
                return msg_trued_x_update_firmware_master.MAVLINK_MSG_ID_TRUED_X_UPDATE_FIRMWARE_MASTER_CRC;
            case msg_trued_x_update_firmware_slave.MAVLINK_MSG_ID_TRUED_X_UPDATE_FIRMWARE_SLAVE:
                return msg_trued_x_update_firmware_slave.MAVLINK_MSG_ID_TRUED_X_UPDATE_FIRMWARE_SLAVE_CRC;
            case msg_trued_x_heartbeat.MAVLINK_MSG_ID_TRUED_X_HEARTBEAT:
                return msg_trued_x_heartbeat.MAVLINK_MSG_ID_TRUED_X_HEARTBEAT_CRC;
            case msg_trued_x_update_logo.MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO:
                return msg_trued_x_update_logo.MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO_CRC;
            case msg_trued_x_home_mode.MAVLINK_MSG_ID_TRUED_X_HOME_MODE:
                return msg_trued_x_home_mode.MAVLINK_MSG_ID_TRUED_X_HOME_MODE_CRC;
            case msg_trued_x_all_channel_mode.MAVLINK_MSG_ID_TRUED_X_ALL_CHANNEL_MODE:
                return msg_trued_x_all_channel_mode.MAVLINK_MSG_ID_TRUED_X_ALL_CHANNEL_MODE_CRC;
            case msg_trued_x_saved_channel_mode.MAVLINK_MSG_ID_TRUED_X_SAVED_CHANNEL_MODE:
                return msg_trued_x_saved_channel_mode.MAVLINK_MSG_ID_TRUED_X_SAVED_CHANNEL_MODE_CRC;
            default:
                return -1;
        }
    }
}
