package com.MAVLink.enums;

/**
 * Error codes run from 1 to 11, with USERNAME = 2 declared out of order. TRUED_X_ERROR_ENUM_END =
 * 12 is one past the highest code. New codes must not reuse a number.
 */
public class TRUED_X_ERROR{

    /**
     * waiting for the correct pair to send username and password, the slave tried to send username or password
    */
    public static final int WAIT_PAIR = 1;
    

    /**
     * wrong pairKey
    */
    public static final int PAIR_KEY = 3;
    

    /**
     * connect required
    */
    public static final int CONNECT_REQUIRED = 4;
    

    /**
     * wrong CRC
    */
    public static final int CRC = 5;
    

    /**
     * wrong source ID
    */
    public static final int WRONG_SOURCE_ID = 6;
    

    /**
     * wrong destination ID
    */
    public static final int WRONG_DESTINATION_ID = 7;
    

    /**
     * timeout
    */
    public static final int TIMEOUT = 8;
    

    /**
     * wrong SOF
    */
    public static final int WRONG_SOF = 9;
    

    /**
     * wrong command ID
    */
    public static final int WRONG_CMD_ID = 10;
    

    /**
     * pair failed.
    */
    public static final int PAIR_FAILED = 11;
    

    /**
     * wrong username
    */
    public static final int USERNAME = 2;
    

    /**
    * MAVLINK_TRUED_X_ERROR_ENUM_END
    */
    public static final int TRUED_X_ERROR_ENUM_END = 12;
    
}
