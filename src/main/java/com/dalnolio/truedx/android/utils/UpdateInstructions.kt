/*
 * Holds single-byte protocol values, including ASCII control codes, a MAVLink header start byte
 * and a heartbeat length; nothing here sends or checks them.
 */
package com.dalnolio.truedx.android.utils

object UpdateInstructions {


    val NULL: Byte = 0x00
    val SOH: Byte = 0x01
    val STX: Byte = 0x02
    val EOT: Byte = 0x04
    val ACK: Byte = 0x06
    val NAK: Byte = 0x15
    val CA: Byte = 0x18
    val C: Byte = 0x43 //67
    val E: Byte = 0x45 // 69
    val Abort1: Byte = 0x41 // 65 A
    val Abort2: Byte = 0x46 // 70 F
    val CPMEOF: Byte = 0x1A //26

    val MAVLINK_HEADER: Byte = 0xFD.toByte() //253
    val HEARTBEAT_LENGTH: Byte = 0x3A
}
