/*
 * Integer endpoint identifiers (none, host, the device), with an end marker one past the largest
 * value, 8.
 */
package com.MAVLink.enums;

public class TRUED_X_ID{

    /**
     * None
    */
    public static final int NONE = 0;
    

    /**
     * Host
    */
    public static final int HOST = 1;
    

    /**
     * TRUED X
    */
    public static final int TRUED_X = 8;
    

    /**
    * MAVLINK_TRUED_X_ID_ENUM_END
    */
    public static final int TRUED_X_ID_ENUM_END = 9;
    
}
