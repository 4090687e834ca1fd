package com.MAVLink.TRUEDX;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkMessage;
import com.MAVLink.Messages.MAVLinkPayload;

/**
Class MAVLINK - TRUED_X_PAIR_DEVICE
*/
public class msg_trued_x_pair_device extends MAVLinkMessage{
	
    public static final int MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE = 1;
    /**
     * Layout: transmit_status at 0, pair_state at 1, then 16 pair_id bytes at 2 to 17, so 2 + 16 =
     * 18.
     */
    public static final int MAVLINK_MSG_LENGTH = 18;
    private static final long serialVersionUID = MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE;
    
    public short transmit_status; 
    public short pair_state; 
    public short pair_id[] = new short[16]; 
      


	/**
	 * Checksum seed for id 1. msg_trued_x_pair_device_response uses the same id and seed.
	 */
	public static final int MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE_CRC = 83;

    /**
     * Generates the payload for a mavlink message for a message of this type
     */
    public MAVLinkPacket pack(){
        // Fixed sysid 1 and compid 8. The write order below must stay identical to unpack.
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        packet.sysid = 1;
        packet.compid = 8;
        packet.msgid = MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE;
        packet.crc_extra = MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE_CRC;

              
        packet.payload.putUnsignedByte(transmit_status);
                      
        packet.payload.putUnsignedByte(pair_state);
                      
        for (int i = 0; i < pair_id.length; i++) {
        	// Only the low 8 bits of each entry are sent, e.g. 0x1A5 goes out as 0xA5. unpack
        	// yields 0 to 255, so larger values do not survive a round trip.
        	packet.payload.putUnsignedByte((short)(pair_id[i] & 0xff));
		}
                   
        return packet;
    }

    /**
     * Decode a trued_x_pair_device message into this class fields
     *
     * @param payload The message to decode
     */
    public void unpack(MAVLinkPayload payload) {
        // Reading restarts at byte 0 before the two single bytes and the 16 pair_id bytes.
        payload.resetIndex();
        
        this.transmit_status =  payload.getUnsignedByte();
                
        this.pair_state =  payload.getUnsignedByte();
                
        for (int i = 0; i < this.pair_id.length; i++) {
        	this.pair_id[i] = payload.getUnsignedByte();
		}
                
    }

    /**
     * Constructor for a new message, just initializes the msgid
     */
    public msg_trued_x_pair_device(){
      msgid = MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE;
    }

    /**
     * Constructor for a new message, initializes the message with the payload
     * from a mavlink packet
     *
     */
    public msg_trued_x_pair_device(MAVLinkPacket mavLinkPacket){
      this.sysid = mavLinkPacket.sysid;
      this.compid = mavLinkPacket.compid;
      this.msgid = MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE;
      unpack(mavLinkPacket.payload);        
    }

          
    /**
     * Returns a string with the MSG name and data
     */
    public String toString(){
    	return "MAVLINK_MSG_ID_TRUED_X_PAIR_DEVICE - sysid:"+sysid+" compid:"+compid+" transmit_status:"+transmit_status+" pair_state:"+pair_state+" pair_id:"+ com.dalnolio.truedx.android.utils.Utils.printShort(pair_id);
    }
}
