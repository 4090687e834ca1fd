package com.MAVLink.enums;

/**
 * Status values run from 0 to 7. A new status must take 8 and move TRUED_X_STATUS_ENUM_END up,
 * since ENUM_END is one past the last value.
 */
public class TRUED_X_STATUS{

    /**
     * No connection to master chip (super attenuation chip)
    */
    public static final int DUMMY = 0;
    

    /**
     * All stream received from masterchip
    */
    public static final int START = 1;
    

    /**
     * All stream stopped by request from masterchip
    */
    public static final int STOP = 2;
    

    /**
     * Some msg type isn't received yet
    */
    public static final int DATA = 3;
    

    /**
     * Some params not setup yet
    */
    public static final int SETUP = 4;
    

    /**
     * Detect Channel and start stream
    */
    public static final int SELECTED = 5;
    

    /**
     * Save current settings to NVM
    */
    public static final int SAVED = 6;
    

    /**
     * Delete user settings from NVM
    */
    public static final int DELETED = 7;
    

    /**
    * MAVLINK_TRUED_X_STATUS_ENUM_END
    */
    public static final int TRUED_X_STATUS_ENUM_END = 8;
    
}
