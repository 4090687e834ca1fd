package com.MAVLink.TRUEDX;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkMessage;
import com.MAVLink.Messages.MAVLinkPayload;

/**
Class MAVLINK - TRUED_X_UPDATE_LOGO
*/
public class msg_trued_x_update_logo extends MAVLinkMessage{
	
    public static final int MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO = 6;
    /**
     * Three header bytes then 248 logo bytes: 3 + 248 = 251, the largest payload in this package.
     */
    public static final int MAVLINK_MSG_LENGTH = 251;
    private static final long serialVersionUID = MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO;
    
    public short transmit_status; 
    public short sum_pac; 
    public short num_pac; 
    public short logo[] = new short[248]; 
      


	/**
	 * Checksum seed for id 6. It must match the peer's value, or packets of this id fail the
	 * check.
	 */
	public static final int MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO_CRC = 30;

    /**
     * Generates the payload for a mavlink message for a message of this type
     */
    public MAVLinkPacket pack(){
        // Fixed sysid 1 and compid 8. The write order below is the wire layout and must match
        // unpack.
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        packet.sysid = 1;
        packet.compid = 8;
        packet.msgid = MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO;
        packet.crc_extra = MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO_CRC;

              
        packet.payload.putUnsignedByte(transmit_status);
                      
        packet.payload.putUnsignedByte(sum_pac);
                      
        packet.payload.putUnsignedByte(num_pac);
                      
        // All 248 entries are sent every time. Entries left unset go out as they stand, which is 0
        // in a new object.
        for (int i = 0; i < logo.length; i++) {
        	packet.payload.putUnsignedByte(logo[i]);
		}
                   
        return packet;
    }

    /**
     * Decode a trued_x_update_logo message into this class fields
     *
     * @param payload The message to decode
     */
    public void unpack(MAVLinkPayload payload) {
        // Reading restarts at byte 0. transmit_status, sum_pac and num_pac come from offsets 0 to
        // 2, and logo from offsets 3 to 250.
        payload.resetIndex();
        
        this.transmit_status =  payload.getUnsignedByte();
                
        this.sum_pac =  payload.getUnsignedByte();
                
        this.num_pac =  payload.getUnsignedByte();
                
        for (int i = 0; i < this.logo.length; i++) {
        	this.logo[i] = payload.getUnsignedByte();
		}
                
    }

    /**
     * Constructor for a new message, just initializes the msgid
     */
    public msg_trued_x_update_logo(){
      msgid = MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO;
    }

    /**
     * Constructor for a new message, initializes the message with the payload
     * from a mavlink packet
     *
     */
    public msg_trued_x_update_logo(MAVLinkPacket mavLinkPacket){
      this.sysid = mavLinkPacket.sysid;
      this.compid = mavLinkPacket.compid;
      this.msgid = MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO;
      unpack(mavLinkPacket.payload);        
    }

          
    /**
     * Returns a string with the MSG name and data
     */
    public String toString(){
    	return "MAVLINK_MSG_ID_TRUED_X_UPDATE_LOGO - sysid:"+sysid+" compid:"+compid+" transmit_status:"+transmit_status+" sum_pac:"+sum_pac+" num_pac:"+num_pac+" logo:"+ com.dalnolio.truedx.android.utils.Utils.printShort(logo);
    }
}
