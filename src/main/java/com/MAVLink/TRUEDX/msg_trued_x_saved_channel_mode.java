package com.MAVLink.TRUEDX;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkMessage;
import com.MAVLink.Messages.MAVLinkPayload;

/**
Class MAVLINK - TRUED_X_SAVED_CHANNEL_MODE
*/
public class msg_trued_x_saved_channel_mode extends MAVLinkMessage{
	
    public static final int MAVLINK_MSG_ID_TRUED_X_SAVED_CHANNEL_MODE = 35;
    /**
     * Layout: transmit_status at offset 0, channel_index at offset 1, each an unsigned byte from 0
     * to 255.
     */
    public static final int MAVLINK_MSG_LENGTH = 2;
    private static final long serialVersionUID = MAVLINK_MSG_ID_TRUED_X_SAVED_CHANNEL_MODE;
    
    public short transmit_status; 
    public short channel_index; 
      


	/**
	 * Checksum seed for id 35. msg_trued_x_saved_channel_mode_dummy uses the same id and the same
	 * seed.
	 */
	public static final int MAVLINK_MSG_ID_TRUED_X_SAVED_CHANNEL_MODE_CRC = 111;

    /**
     * Generates the payload for a mavlink message for a message of this type
     */
    public MAVLinkPacket pack(){
        // Fixed sysid 1 and compid 8. The two writes below must keep the same order as unpack.
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        packet.sysid = 1;
        packet.compid = 8;
        packet.msgid = MAVLINK_MSG_ID_TRUED_X_SAVED_CHANNEL_MODE;
        packet.crc_extra = MAVLINK_MSG_ID_TRUED_X_SAVED_CHANNEL_MODE_CRC;

              
        packet.payload.putUnsignedByte(transmit_status);
                      
        packet.payload.putUnsignedByte(channel_index);
                
        return packet;
    }

    /**
     * Decode a trued_x_saved_channel_mode message into this class fields
     *
     * @param payload The message to decode
     */
    public void unpack(MAVLinkPayload payload) {
        // Reading restarts at byte 0, so transmit_status is always taken from offset 0 and
        // channel_index from offset 1.
        payload.resetIndex();
        
        this.transmit_status =  payload.getUnsignedByte();
                
        this.channel_index =  payload.getUnsignedByte();
                
    }

    /**
     * Constructor for a new message, just initializes the msgid
     */
    public msg_trued_x_saved_channel_mode(){
      msgid = MAVLINK_MSG_ID_TRUED_X_SAVED_CHANNEL_MODE;
    }

    /**
     * Constructor for a new message, initializes the message with the payload
     * from a mavlink packet
     *
     */
    public msg_trued_x_saved_channel_mode(MAVLinkPacket mavLinkPacket){
      this.sysid = mavLinkPacket.sysid;
      this.compid = mavLinkPacket.compid;
      this.msgid = MAVLINK_MSG_ID_TRUED_X_SAVED_CHANNEL_MODE;
      unpack(mavLinkPacket.payload);        
    }

          
    /**
     * Returns a string with the MSG name and data
     */
    public String toString(){
    	return "MAVLINK_MSG_ID_TRUED_X_SAVED_CHANNEL_MODE - sysid:"+sysid+" compid:"+compid+" transmit_status:"+transmit_status+" channel_index:"+channel_index;
    }
}
