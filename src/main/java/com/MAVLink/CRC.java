package com.MAVLink;

/**
 * MAVLink's checksum: CRC-16/MCRF4XX (X.25, start 0xFFFF) over the bytes, then the message's
 * crc_extra.
 */
public class CRC {

    private static int accumulate(int b, int crc) {
        int tmp = (b ^ crc) & 0xFF;
        tmp = (tmp ^ (tmp << 4)) & 0xFF;
        return ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4)) & 0xFFFF;
    }

    public static int calculate(byte[] buf, int from, int to, int crcExtra) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc = accumulate(buf[i], crc);
        }
        return accumulate(crcExtra, crc);
    }
}
