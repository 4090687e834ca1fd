package com.MAVLink;

import com.MAVLink.Messages.MAVLinkMessage;
import com.MAVLink.Messages.MAVLinkPayload;
import com.MAVLink.TRUEDX.*;

/**
 * One frame: 0xFD, payload length, incompat and compat flags (0), seq (0), sysid, compid, msgid
 * (3 bytes, low first), response_code, the payload, then the checksum (low byte first).
 */
public class MAVLinkPacket {

    public static final int MAVLINK_STX = 0xFD;
    public static final int HEADER_LEN = 11;
    public static final int NON_PAYLOAD_LEN = HEADER_LEN + 2;

    public final int len;
    public int sysid;
    public int compid;
    public int msgid;
    public int crc_extra;
    public int response_code;
    public MAVLinkPayload payload;

    public MAVLinkPacket(int payloadLength) {
        len = payloadLength;
        payload = new MAVLinkPayload(payloadLength);
    }

    public byte[] encodePacket() {
        byte[] buf = new byte[len + NON_PAYLOAD_LEN];
        buf[0] = (byte) MAVLINK_STX;
        buf[1] = (byte) len;
        buf[5] = (byte) sysid;
        buf[6] = (byte) compid;
        buf[7] = (byte) msgid;
        buf[8] = (byte) (msgid >> 8);
        buf[9] = (byte) (msgid >> 16);
        buf[10] = (byte) response_code;
        System.arraycopy(payload.data, 0, buf, HEADER_LEN, len);
        int crc = CRC.calculate(buf, 1, HEADER_LEN + len, crc_extra);
        buf[HEADER_LEN + len] = (byte) crc;
        buf[HEADER_LEN + len + 1] = (byte) (crc >> 8);
        return buf;
    }

    /**
     * The message for this packet's id, as the app reads it: ids 1 and 6 give the responses.
     * Ids 34 and 35 give the dummy for a one-byte payload.
     */
    public MAVLinkMessage unpack() {
        switch (msgid) {
            case msg_trued_x_pair_device_response.MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE:
                return new msg_trued_x_pair_device_response(this);
            case msg_trued_x_update_firmware_master.MAVLINK_MSG_ID_TRUED_X_UPDATE_FIRMWARE_MASTER:
                return new msg_trued_x_update_firmware_master(this);
            case msg_trued_x_update_firmware_slave.MAVLINK_MSG_ID_TRUED_X_UPDATE_FIRMWARE_SLAVE:
                return new msg_trued_x_update_firmware_slave(this);
            case msg_trued_x_heartbeat.MAVLINK_MSG_ID_TRUED_X_HEARTBEAT:
                return new msg_trued_x_heartbeat(this);
            case msg_trued_x_update_logo_response.MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO:
                return new msg_trued_x_update_logo_response(this);
            case msg_trued_x_home_mode.MAVLINK_MSG_ID_TRUED_X_HOME_MODE:
                return new msg_trued_x_home_mode(this);
            case msg_trued_x_all_channel_mode.MAVLINK_MSG_ID_TRUED_X_ALL_CHANNEL_MODE:
                return len == 1 ? new msg_trued_x_all_channel_mode_dummy(this) : new msg_trued_x_all_channel_mode(this);
            case msg_trued_x_saved_channel_mode.MAVLINK_MSG_ID_TRUED_X_SAVED_CHANNEL_MODE:
                return len == 1 ? new msg_trued_x_saved_channel_mode_dummy(this) : new msg_trued_x_saved_channel_mode(this);
            default:
                return null;
        }
    }
}
