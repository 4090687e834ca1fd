package com.MAVLink.Messages;

/**
 * A message's payload bytes, sized by its MAVLINK_MSG_LENGTH; bytes never put stay 0.
 */
public class MAVLinkPayload {

    public final byte[] data;
    private int index;

    public MAVLinkPayload(int size) {
        data = new byte[size];
    }

    public void putUnsignedByte(short b) {
        data[index++] = (byte) b;
    }

    public short getUnsignedByte() {
        return (short) (data[index++] & 0xFF);
    }

    public void resetIndex() {
        index = 0;
    }
}
