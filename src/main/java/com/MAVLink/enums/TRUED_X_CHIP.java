package com.MAVLink.enums;

/**
 * Chip selectors. TRUED_X_CHIP_ENUM_END is one past the highest value and is not a chip.
 */
public class TRUED_X_CHIP{

    /**
     * Master chip (Super attenuation)
    */
    public static final int MASTER = 1;
    

    /**
     * Slave chip
    */
    public static final int SLAVE = 2;
    

    /**
    * MAVLINK_TRUED_X_CHIP_ENUM_END
    */
    public static final int TRUED_X_CHIP_ENUM_END = 3;
    
}
