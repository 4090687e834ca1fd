package com.MAVLink.TRUEDX;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkMessage;
import com.MAVLink.Messages.MAVLinkPayload;

/**
 * Sent after updating logo
 */
public class msg_trued_x_update_logo_response extends MAVLinkMessage{

    /**
     * Message id 6 goes into packet.msgid; the CRC value 30 is carried as crc_extra so both ends
     * use the same checksum seed for this message.
     */
    public static final int MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO = 6;
    public static final int MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO_CRC = 30;
    public static final int MAVLINK_MSG_LENGTH = 0;
    /**
     * Reuses the message id as the serialization version.
     */
    private static final long serialVersionUID = MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO;


    /**
     * 
     * see: {@link TRUED_X_RESPONSE_CODE} 
    */
    public int response_code;
    

    /**
     * Generates the payload for a mavlink message for a message of this type
     */
    @Override
    public MAVLinkPacket pack(){
        // The payload length is 0, so pack() writes no fields and response_code is not sent.
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        // Sender id 8 is the same value as TRUED_X_ID.TRUED_X, and component id 1 is the same
        // value as TRUED_X_ID.HOST.
        packet.sysid = 8;
        packet.compid = 1;
        packet.msgid = MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO;
        packet.crc_extra = MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO_CRC;

        
        return packet;
    }

    /**
     * Decode a msg_trued_x_update_logo_response message into this class fields
     *
     * @param payload The message to decode
     */
    @Override
    public void unpack(MAVLinkPayload payload) {
        // Rewinds the read position, although this message reads no fields.
        payload.resetIndex();

        
    }

    /**
     * Constructor for a new message, just initializes the msgid
     */
    public msg_trued_x_update_logo_response(){
        msgid = MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO;
    }

    /**
     * Constructor for a new message, initializes the message with the payload
     * from a mavlink packet
     *
     */
    public msg_trued_x_update_logo_response(MAVLinkPacket mavLinkPacket){
        this.sysid = mavLinkPacket.sysid;
        this.compid = mavLinkPacket.compid;
        this.msgid = MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO;
        
        this.response_code = mavLinkPacket.response_code;


        unpack(mavLinkPacket.payload);        
    }

        
    
    /**
     * Returns a string with the MSG name and data
     */
    @Override
    public String toString(){
        return "MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO_RESPONSE - sysid:"+sysid+" compid:"+compid;
    }
}
