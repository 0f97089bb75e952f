/*
 * Sends one memory block, read from a stream, to an RB1 device and reports progress to the
 * DownloadListener given to the constructor.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;

import java.io.InputStream;

/**
 * Downloads a block of memory to an RB1 via an
 * InputStream.
 */
public class RB1Downloader extends Downloader {

    public RB1Downloader(DownloadListener listener) {
        super(listener);
    }

    /**
     * 16384, the same length passed in the Msg8070i header below.
     */
    protected int getBlockSize() {
        return 16384;
    }

    /**
     * Error code 1 means no memory block was read; code 2 means the device transfer failed. The
     * header is written before the data, then a 13-byte reply is read before the reset.
     */
    public void download(InputStream in) {
        byte[] memory = getMemoryBlock(in);
        if(memory!=null){
	        listener.downloadStarting();
	        Quabevik rb=null;
	        try{
	            Msg8070i dl=new Msg8070i(250,1,16384,0);
	            rb=new Quabevik();
	            rb.write(dl.buffer);
	            rb.write(memory);
	            byte [] reply=new byte[13];
	            rb.read(reply);
	            rb.reset();
	            rb.close();
	            // Cleared after closing so the finally block does not close it again. The 3-second
	            // pause comes before downloadFinished.
	            rb=null;
	            try {Thread.sleep(3000);} catch (InterruptedException e) {}
	            listener.downloadFinished();
	        }catch(Exception e2){
	            Resources.logStackTrace(e2);
	            listener.downloadError(2);
	        }finally{
	            if(rb!=null)rb.close();
	        }
        } else {
            listener.downloadError(1);
        }
    }
}
