/*
 * Builds a 16384-byte identity block that is 0xff except for fixed bytes at 0, 1, 4, 5 and 12,
 * into which setSN writes a serial number.
 */
package com.quabevik.jni;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

public class IdentBlock {

    public byte[] buffer;
    
    public IdentBlock() {
        buffer = new byte[16384];
        for (int i=0; i<buffer.length; ++i) {
            buffer[i] = (byte)0xff;
        }
        buffer[0] = (byte)0xd1;
        buffer[1] = (byte)0xce;
        buffer[4] = 12;
        buffer[5] = 3;
        buffer[12] = 4;
    }
    
    public void setSN(int sn) {
        try {
            // Writes the serial as five decimal digits in UTF-16LE, 10 bytes at offsets 6-15, so
            // 42 gives "00042". Bytes 2-3 hold its low 16 bits, big-endian.
            byte[] c = new DecimalFormat("00000").format(sn).getBytes("UTF-16LE");
            System.arraycopy(c, 0, buffer, 6, 10);
        } catch (UnsupportedEncodingException e) {
        }
        buffer[2] = (byte)(sn >> 8);
        buffer[3] = (byte)sn;
    }

}
