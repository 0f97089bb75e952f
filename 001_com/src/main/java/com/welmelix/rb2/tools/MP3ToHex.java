/*
 * Writes the bytes of one fixed file as text into a second fixed file. Each byte becomes 0x
 * followed by its hex value and a comma, sixteen to a line with CRLF endings.
 */
package com.welmelix.rb2.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3ToHex {

    public static void main(String[] args) {
        File fin = new File("D:\\support\\temp\\beep.mp3");
        // The buffer is sized to the file's length and filled with a single read call.
        byte[] raw = new byte[(int)(fin.length())];
        try {
            FileInputStream fis = new FileInputStream(fin);
            fis.read(raw);
            fis.close();
            File fout = new File("D:\\support\\temp\\beep.txt");
            fout.createNewFile();
            FileOutputStream fos = new FileOutputStream(fout);
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (byte b : raw) {
                sb.append("0x");
                // Masking with 0xFF maps the signed byte to 0 to 255: byte -1 becomes 255 and
                // prints as ff. There is no zero padding, so 10 prints as 0xa.
                int val = (int)(b & 0xFF);
                sb.append(Integer.toHexString(val));
                sb.append(", ");
                n++;
                // n counts the bytes emitted so far, so a line break follows every sixteenth byte,
                // and a length that is not a multiple of 16 ends without one.
                if ((n % 16) == 0) {
                    sb.append("\r\n");
                }
            }
            // The whole text is built in memory and written in one call.
            fos.write(sb.toString().getBytes());
            fos.close();
        }
        catch (FileNotFoundException e) { e.printStackTrace(); }
        catch (IOException e) { e.printStackTrace(); }
    }
}
