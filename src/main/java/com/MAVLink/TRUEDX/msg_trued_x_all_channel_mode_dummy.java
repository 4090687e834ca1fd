package com.MAVLink.TRUEDX;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkMessage;
import com.MAVLink.Messages.MAVLinkPayload;

/**
Class MAVLINK - TRUED_X_ALL_CHANNEL_MODE_DUMMY
*/
public class msg_trued_x_all_channel_mode_dummy extends MAVLinkMessage{
	
    /**
     * Same id 34 and checksum seed 73 as msg_trued_x_all_channel_mode, but only the one
     * transmit_status byte.
     */
    public static final int MAVLINK_MSG_ID_TRUED_X_ALL_CHANNEL_MODE = 34;
    public static final int MAVLINK_MSG_LENGTH = 1;
    private static final long serialVersionUID = MAVLINK_MSG_ID_TRUED_X_ALL_CHANNEL_MODE;
    
    public short transmit_status; 
      


	public static final int MAVLINK_MSG_ID_TRUED_X_ALL_CHANNEL_MODE_CRC = 73;

    /**
     * Generates the payload for a mavlink message for a message of this type
     */
    public MAVLinkPacket pack(){
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        packet.sysid = 1;
        packet.compid = 8;
        packet.msgid = MAVLINK_MSG_ID_TRUED_X_ALL_CHANNEL_MODE;
        packet.crc_extra = MAVLINK_MSG_ID_TRUED_X_ALL_CHANNEL_MODE_CRC;

              
        packet.payload.putUnsignedByte(transmit_status);
                
        return packet;
    }

    /**
     * Decode a trued_x_all_channel_mode_dummy message into this class fields
     *
     * @param payload The message to decode
     */
    public void unpack(MAVLinkPayload payload) {
        payload.resetIndex();
        
        this.transmit_status =  payload.getUnsignedByte();
        
    }

    /**
     * Constructor for a new message, just initializes the msgid
     */
    public msg_trued_x_all_channel_mode_dummy(){
      msgid = MAVLINK_MSG_ID_TRUED_X_ALL_CHANNEL_MODE;
    }

    /**
     * Constructor for a new message, initializes the message with the payload
     * from a mavlink packet
     *
     */
    public msg_trued_x_all_channel_mode_dummy(MAVLinkPacket mavLinkPacket){
      this.sysid = mavLinkPacket.sysid;
      this.compid = mavLinkPacket.compid;
      this.msgid = MAVLINK_MSG_ID_TRUED_X_ALL_CHANNEL_MODE;
      unpack(mavLinkPacket.payload);        
    }

          
    /**
     * Returns a string with the MSG name and data
     */
    public String toString(){
    	return "MAVLINK_MSG_ID_TRUED_X_ALL_CHANNEL_MODE_DUMMY - sysid:"+sysid+" compid:"+compid+" transmit_status:"+transmit_status;
    }
}
