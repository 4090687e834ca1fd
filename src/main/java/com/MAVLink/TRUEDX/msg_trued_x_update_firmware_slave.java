package com.MAVLink.TRUEDX;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkMessage;
import com.MAVLink.Messages.MAVLinkPayload;

/**
Class MAVLINK - TRUED_X_UPDATE_FIRMWARE_SLAVE
*/
public class msg_trued_x_update_firmware_slave extends MAVLinkMessage{
	
    public static final int MAVLINK_MSG_ID_TRUED_X_UPDATE_FIRMWARE_SLAVE = 3;
    /**
     * One-byte payload: transmit_status at offset 0, an unsigned byte from 0 to 255.
     */
    public static final int MAVLINK_MSG_LENGTH = 1;
    private static final long serialVersionUID = MAVLINK_MSG_ID_TRUED_X_UPDATE_FIRMWARE_SLAVE;
    
    public short transmit_status; 
      


	/**
	 * Checksum seed for id 3. It must match the peer's value, or packets of this id fail the
	 * check.
	 */
	public static final int MAVLINK_MSG_ID_TRUED_X_UPDATE_FIRMWARE_SLAVE_CRC = 92;

    /**
     * Generates the payload for a mavlink message for a message of this type
     */
    public MAVLinkPacket pack(){
        // Fixed sysid 1 and compid 8. This object's own sysid and compid fields are ignored when
        // packing.
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        packet.sysid = 1;
        packet.compid = 8;
        packet.msgid = MAVLINK_MSG_ID_TRUED_X_UPDATE_FIRMWARE_SLAVE;
        packet.crc_extra = MAVLINK_MSG_ID_TRUED_X_UPDATE_FIRMWARE_SLAVE_CRC;

              
        packet.payload.putUnsignedByte(transmit_status);
                
        return packet;
    }

    /**
     * Decode a trued_x_update_firmware_slave message into this class fields
     *
     * @param payload The message to decode
     */
    public void unpack(MAVLinkPayload payload) {
        // Reading restarts at byte 0, so unpack can be repeated on the same payload.
        payload.resetIndex();
        
        this.transmit_status =  payload.getUnsignedByte();
        
    }

    /**
     * Constructor for a new message, just initializes the msgid
     */
    public msg_trued_x_update_firmware_slave(){
      msgid = MAVLINK_MSG_ID_TRUED_X_UPDATE_FIRMWARE_SLAVE;
    }

    /**
     * Constructor for a new message, initializes the message with the payload
     * from a mavlink packet
     *
     */
    public msg_trued_x_update_firmware_slave(MAVLinkPacket mavLinkPacket){
      this.sysid = mavLinkPacket.sysid;
      this.compid = mavLinkPacket.compid;
      this.msgid = MAVLINK_MSG_ID_TRUED_X_UPDATE_FIRMWARE_SLAVE;
      unpack(mavLinkPacket.payload);        
    }

          
    /**
     * Returns a string with the MSG name and data
     */
    public String toString(){
    	return "MAVLINK_MSG_ID_TRUED_X_UPDATE_FIRMWARE_SLAVE - sysid:"+sysid+" compid:"+compid+" transmit_status:"+transmit_status;
    }
}
