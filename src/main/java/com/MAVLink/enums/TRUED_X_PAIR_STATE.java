/*
 * Integer codes for the first and second pairing messages, with an end marker one past the last
 * code.
 */
package com.MAVLink.enums;

public class TRUED_X_PAIR_STATE{

    /**
     * first message
    */
    public static final int FIRST = 0;
    

    /**
     * second message
    */
    public static final int SECOND = 1;
    

    /**
    * MAVLINK_TRUED_X_PAIR_STATE_ENUM_END
    */
    public static final int TRUED_X_PAIR_STATE_ENUM_END = 2;
    
}
