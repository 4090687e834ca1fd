package com.MAVLink.TRUEDX;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkMessage;
import com.MAVLink.Messages.MAVLinkPayload;

/**
Class MAVLINK - TRUED_X_PAIR_DEVICE_RESPONSE
*/
public class msg_trued_x_pair_device_response extends MAVLinkMessage{
	
    /**
     * Shares id 1 and checksum seed 83 with msg_trued_x_pair_device, so the message id alone does
     * not tell the two apart.
     */
    public static final int MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE = 1;
    public static final int MAVLINK_MSG_LENGTH = 10;
    private static final long serialVersionUID = MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE;
    
    public short pair_state_status; 
    /**
     * Taken from the received packet in the packet constructor. It is never written to or read
     * from the payload.
     */
    public int response_code;
      


	public static final int MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE_CRC = 83;

    /**
     * Generates the payload for a mavlink message for a message of this type
     */
    public MAVLinkPacket pack(){
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        // sysid 8 and compid 1, the reverse of the 1 and 8 the other messages here stamp.
        packet.sysid = 8;
        packet.compid = 1;
        packet.msgid = MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE;
        packet.crc_extra = MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE_CRC;

              
        // pair_state_status is the only byte written, at offset 0.
        packet.payload.putUnsignedByte(pair_state_status);
                
        return packet;
    }

    /**
     * Decode a trued_x_pair_device_response message into this class fields
     *
     * @param payload The message to decode
     */
    public void unpack(MAVLinkPayload payload) {
        payload.resetIndex();
        
        this.pair_state_status =  payload.getUnsignedByte();
        
    }

    /**
     * Constructor for a new message, just initializes the msgid
     */
    public msg_trued_x_pair_device_response(){
      msgid = MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE;
    }

    /**
     * Constructor for a new message, initializes the message with the payload
     * from a mavlink packet
     *
     */
    public msg_trued_x_pair_device_response(MAVLinkPacket mavLinkPacket){
      this.sysid = mavLinkPacket.sysid;
      this.compid = mavLinkPacket.compid;
      this.msgid = MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE;
      // Copied before unpack so it reflects the packet, not the payload bytes.
      this.response_code = mavLinkPacket.response_code;
      unpack(mavLinkPacket.payload);        
    }

          
    /**
     * Returns a string with the MSG name and data
     */
    public String toString(){
    	return "MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE_RESPONSE - sysid:"+sysid+" compid:"+compid+" response_code:"+response_code+" pair_state_status:"+pair_state_status;
    }
}
