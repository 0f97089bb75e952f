/*
 * Downloads one fixed URL to a local file, then reports the byte count and the elapsed time in
 * whole seconds. go streams the response through a 512 KB buffer that readFully fills in reads of
 * at most CHUNK_SIZE bytes. Each full or final partial block is written to the file until
 * readFully returns -1.
 */
package com.welmelix.rb2.tools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTester {

    public static final int CHUNK_SIZE = 16384;

    public static final int BLOCK_SIZE = 512*1024; // 512K in memory

    private boolean exitRequested = false;

    private void go() throws Exception {
        URL url = new URL("http://downloads.example/php/libloader.php?key=KEY_PLACEHOLDER&serial=1234");
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        // Prints the response's declared content length, which is -1 when the server sends none.
        System.out.println(conn.getContentLength());
        InputStream is = conn.getInputStream();
        OutputStream os = new FileOutputStream("na1234.bin");
        long tstart = System.currentTimeMillis();
        byte[] buffer = new byte[BLOCK_SIZE];
        int total = 0;
        int len;
        while ((len = readFully(is, buffer)) != -1) {
            total += len;
            os.write(buffer, 0, len);
        }
        is.close();
        os.close();
        // Integer division truncates the elapsed time to whole seconds.
        System.out.println(total + " in " + ((System.currentTimeMillis()-tstart)/1000));
    }

    /**
     * Returns b.length when the buffer is full, the count read so far when the stream ends
     * mid-buffer, and -1 when it ends before any byte or when exitRequested is set. Example:
     * 512*1024 = 524288 bytes filled by reads that each return a full chunk takes 32 reads of
     * 16384.
     */
    private int readFully(InputStream is, byte[] b) throws IOException {
        int length = b.length;
        int sofar = 0;
        while (sofar < length) {
            // This flag is checked before each read, and the -1 ends go's loop. Bytes already in
            // the buffer at that point are not written.
            if (exitRequested) {
                return -1;
            }
            int max = length - sofar;
            if (max > CHUNK_SIZE) {
                max = CHUNK_SIZE;
            }
            int len = is.read(b, sofar, max);
            if (len == -1) {
                // hand back a final partial block
                return sofar > 0 ? sofar : -1;
            }
            sofar += len;
        }
        return length;
    }


    public static void main(String[] args) {
        try {
            new DownloadTester().go();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
