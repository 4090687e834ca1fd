/*
 * Converts one status record, covering a master and a slave unit's identity bytes plus mode,
 * profile, channel and signal values, to and from a 58-byte MAVLink payload. pack() writes the
 * public fields one unsigned byte each, in a fixed order, into a new packet. unpack() reads them
 * back in that same order into the same fields. The packet constructor copies the packet's header
 * values and then calls unpack(), so a received packet becomes a filled object in one step. The
 * public fields are the only state, and both directions share it.
 */
package com.MAVLink.TRUEDX;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Messages.MAVLinkMessage;
import com.MAVLink.Messages.MAVLinkPayload;

/**
Class MAVLINK - TRUED_X_HEARTBEAT
*/
public class msg_trued_x_heartbeat extends MAVLinkMessage{
	
    public static final int MAVLINK_MSG_ID_TRUED_X_HEARTBEAT = 4;
    /**
     * Equals the bytes pack() writes: eight arrays of 16+2+2+2+16+2+2+2 = 44, plus 14 single
     * fields, gives 58. Adding, removing or resizing a field means updating this number too.
     */
    public static final int MAVLINK_MSG_LENGTH = 58;
    /**
     * Reuses the message id, so each message class in the package gets a distinct serialization
     * id.
     */
    private static final long serialVersionUID = MAVLINK_MSG_ID_TRUED_X_HEARTBEAT;
    
    /**
     * Each entry holds one unsigned byte (0..255) in a short, because Java's byte is signed. The
     * array is allocated here, so unpack() can fill it in place.
     */
    public short key_master[] = new short[16]; 
    public short product_kind_master[] = new short[2]; 
    public short hw_ver_master[] = new short[2]; 
    public short fw_ver_master[] = new short[2]; 
    public short key_slave[] = new short[16]; 
    public short product_kind_slave[] = new short[2]; 
    public short hw_ver_slave[] = new short[2]; 
    public short fw_ver_slave[] = new short[2]; 
    public short mode; 
    public short select_all_chan; 
    public short profile; 
    public short selected_index; 
    public short channel_index_1; 
    public short channel_index_2; 
    public short channel_index_3; 
    public short channel_index_4; 
    public short channel_index_5; 
    public short channel_index_6; 
    public short channel_index_7; 
    public short channel_index_8; 
    public short rssia; 
    public short rssib; 
    /**
     * Not part of the payload: pack() and unpack() never touch it. It is set only from the source
     * packet in the packet constructor.
     */
    public int response_code;
      


	/**
	 * MAVLink's extra CRC byte, mixed into the packet checksum so that sender and receiver only
	 * accept frames built with the same field layout.
	 */
	public static final int MAVLINK_MSG_ID_TRUED_X_HEARTBEAT_CRC = 245;

    /**
     * Generates the payload for a mavlink message for a message of this type
     */
    public MAVLinkPacket pack(){
        MAVLinkPacket packet = new MAVLinkPacket(MAVLINK_MSG_LENGTH);
        // The sender ids are fixed at 1 and 8 here; the object's own sysid and compid fields are
        // not used when packing.
        packet.sysid = 1;
        packet.compid = 8;
        packet.msgid = MAVLINK_MSG_ID_TRUED_X_HEARTBEAT;
        packet.crc_extra = MAVLINK_MSG_ID_TRUED_X_HEARTBEAT_CRC;

              
        // The write order below is the wire layout and must match the read order in unpack()
        // exactly. Swapping two loops would make every later field decode at the wrong offset.
        for (int i = 0; i < key_master.length; i++) {
        	packet.payload.putUnsignedByte(key_master[i]);
		}
              
        for (int i = 0; i < product_kind_master.length; i++) {
        	packet.payload.putUnsignedByte(product_kind_master[i]);
		}
              
        for (int i = 0; i < hw_ver_master.length; i++) {
        	packet.payload.putUnsignedByte(hw_ver_master[i]);
		}
              
        for (int i = 0; i < fw_ver_master.length; i++) {
        	packet.payload.putUnsignedByte(fw_ver_master[i]);
		}
              
        for (int i = 0; i < key_slave.length; i++) {
        	packet.payload.putUnsignedByte(key_slave[i]);
		}
              
        for (int i = 0; i < product_kind_slave.length; i++) {
        	packet.payload.putUnsignedByte(product_kind_slave[i]);
		}
              
        for (int i = 0; i < hw_ver_slave.length; i++) {
        	packet.payload.putUnsignedByte(hw_ver_slave[i]);
		}
              
        for (int i = 0; i < fw_ver_slave.length; i++) {
        	packet.payload.putUnsignedByte(fw_ver_slave[i]);
		}
                      
        // The single-byte fields start at offset 44, right after the eight arrays: mode 44,
        // select_all_chan 45, profile 46, selected_index 47.
        packet.payload.putUnsignedByte(mode);
                      
        packet.payload.putUnsignedByte(select_all_chan);
                      
        packet.payload.putUnsignedByte(profile);
                      
        packet.payload.putUnsignedByte(selected_index);
                      
        // The eight channel indexes occupy offsets 48 through 55 in order.
        packet.payload.putUnsignedByte(channel_index_1);
                      
        packet.payload.putUnsignedByte(channel_index_2);
                      
        packet.payload.putUnsignedByte(channel_index_3);
                      
        packet.payload.putUnsignedByte(channel_index_4);
                      
        packet.payload.putUnsignedByte(channel_index_5);
                      
        packet.payload.putUnsignedByte(channel_index_6);
                      
        packet.payload.putUnsignedByte(channel_index_7);
                      
        packet.payload.putUnsignedByte(channel_index_8);
                      
        // The last two bytes, offsets 56 and 57, close the 58-byte payload.
        packet.payload.putUnsignedByte(rssia);
                      
        packet.payload.putUnsignedByte(rssib);
                
        return packet;
    }

    /**
     * Decode a trued_x_heartbeat message into this class fields
     *
     * @param payload The message to decode
     */
    public void unpack(MAVLinkPayload payload) {
        // Rewinds the read position to offset 0, so decoding gives the same result even if this
        // payload was read before.
        payload.resetIndex();
        
        // Each loop consumes exactly array.length bytes, so the array sizes fixed in the field
        // declarations define where each later field starts.
        for (int i = 0; i < this.key_master.length; i++) {
        	this.key_master[i] = payload.getUnsignedByte();
		}
                
        for (int i = 0; i < this.product_kind_master.length; i++) {
        	this.product_kind_master[i] = payload.getUnsignedByte();
		}
                
        for (int i = 0; i < this.hw_ver_master.length; i++) {
        	this.hw_ver_master[i] = payload.getUnsignedByte();
		}
                
        for (int i = 0; i < this.fw_ver_master.length; i++) {
        	this.fw_ver_master[i] = payload.getUnsignedByte();
		}
                
        for (int i = 0; i < this.key_slave.length; i++) {
        	this.key_slave[i] = payload.getUnsignedByte();
		}
                
        for (int i = 0; i < this.product_kind_slave.length; i++) {
        	this.product_kind_slave[i] = payload.getUnsignedByte();
		}
                
        for (int i = 0; i < this.hw_ver_slave.length; i++) {
        	this.hw_ver_slave[i] = payload.getUnsignedByte();
		}
                
        for (int i = 0; i < this.fw_ver_slave.length; i++) {
        	this.fw_ver_slave[i] = payload.getUnsignedByte();
		}
                
        // Offset 44. From here on, each getUnsignedByte() call moves one byte forward, mirroring
        // the order in pack().
        this.mode =  payload.getUnsignedByte();
                
        this.select_all_chan =  payload.getUnsignedByte();
                
        this.profile =  payload.getUnsignedByte();
                
        this.selected_index =  payload.getUnsignedByte();
                
        this.channel_index_1 =  payload.getUnsignedByte();
                
        this.channel_index_2 =  payload.getUnsignedByte();
                
        this.channel_index_3 =  payload.getUnsignedByte();
                
        this.channel_index_4 =  payload.getUnsignedByte();
                
        this.channel_index_5 =  payload.getUnsignedByte();
                
        this.channel_index_6 =  payload.getUnsignedByte();
                
        this.channel_index_7 =  payload.getUnsignedByte();
                
        this.channel_index_8 =  payload.getUnsignedByte();
                
        this.rssia =  payload.getUnsignedByte();
                
        this.rssib =  payload.getUnsignedByte();
        
    }

    /**
     * Constructor for a new message, just initializes the msgid
     */
    public msg_trued_x_heartbeat(){
      // Leaves every field at zero, with the arrays already allocated. The caller sets the values
      // before calling pack().
      msgid = MAVLINK_MSG_ID_TRUED_X_HEARTBEAT;
    }

    /**
     * Constructor for a new message, initializes the message with the payload
     * from a mavlink packet
     *
     */
    public msg_trued_x_heartbeat(MAVLinkPacket mavLinkPacket){
      // Unlike pack(), which hard-codes the sender ids, this keeps the ids of the packet that was
      // actually received.
      this.sysid = mavLinkPacket.sysid;
      this.compid = mavLinkPacket.compid;
      this.msgid = MAVLINK_MSG_ID_TRUED_X_HEARTBEAT;
      // Copied before unpack(), because the payload carries no such value.
      this.response_code = mavLinkPacket.response_code;
      // Fills every payload field from the packet's payload, starting at offset 0.
      unpack(mavLinkPacket.payload);        
    }

          
    /**
     * Returns a string with the MSG name and data
     */
    public String toString(){
    	// The array fields are formatted through Utils.printShort, and the scalar fields are
    	// appended directly.
    	return "MAVLINK_MSG_ID_TRUED_X_HEARTBEAT - sysid:"+sysid+" compid:"+compid+" key_master:"+ com.dalnolio.truedx.android.utils.Utils.printShort(key_master)+" product_kind_master:"+ com.dalnolio.truedx.android.utils.Utils.printShort(product_kind_master)+" hw_ver_master:"+ com.dalnolio.truedx.android.utils.Utils.printShort(hw_ver_master)+" fw_ver_master:"+ com.dalnolio.truedx.android.utils.Utils.printShort(fw_ver_master)+" key_slave:"+ com.dalnolio.truedx.android.utils.Utils.printShort(key_slave)+" product_kind_slave:"+ com.dalnolio.truedx.android.utils.Utils.printShort(product_kind_slave)+" hw_ver_slave:"+ com.dalnolio.truedx.android.utils.Utils.printShort(hw_ver_slave)+" fw_ver_slave:"+ com.dalnolio.truedx.android.utils.Utils.printShort(fw_ver_slave)+" mode:"+mode+" profile:"+profile+" selected_index:"+selected_index+" channel_index_1:"+channel_index_1+" channel_index_2:"+channel_index_2+" channel_index_3:"+channel_index_3+" channel_index_4:"+channel_index_4+" channel_index_5:"+channel_index_5+" channel_index_6:"+channel_index_6+" channel_index_7:"+channel_index_7+" channel_index_8:"+channel_index_8+" rssia:"+rssia+" rssib:"+rssib;
    }
}
