/*
 * Integer response codes (positive, negative, ready to transfer) numbered upward from 234, with
 * the end marker 237 one past the last code.
 */
package com.MAVLink.enums;

public class TRUED_X_RESPONSE_CODE{

    /**
     * positive response
    */
    public static final int ACK = 234;
    

    /**
     * negative response
    */
    public static final int NAK = 235;
    

    /**
     * ready to transfer
    */
    public static final int TRANSFER = 236;
    

    /**
    * MAVLINK_TRUED_X_RESPONSE_CODE_ENUM_END
    */
    public static final int TRUED_X_RESPONSE_CODE_ENUM_END = 237;
    
}
