/*
 * Reads recorded audio clusters from the connected device, from the last upload cluster back to
 * the first, and splits each 16384-byte cluster into eight 2048-byte audio blocks. Blocks with a
 * good signature go to process, which groups them into recordings. A cluster whose first usable
 * block count repeats the previous cluster's is treated as a repeated read: the connection is
 * rebuilt and the cluster is read again, up to five attempts. Clusters read well are queued in
 * erasables. After the transactor commits in the finally block, erase wipes them unless the upload
 * was cancelled, an error occurred or erasing is not needed.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.DataAccess;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Uploader2 extends BaseUploader {

	private byte[] ffbuffer = new byte[16384];
	
	public Uploader2(UploadListener listener, BaseQuabevik rb, DataAccess dataAccess) throws IOException {
		super(listener, rb, dataAccess);
		for(int i=0; i<16384; i++)
			ffbuffer[i] = 0;
	}

	@Override
	public int getTotalBlocks() throws IOException {
		return ((RB1State)state).getUploadableBlocks();
	}
	
	@Override
	public void upload() throws Exception {
		
        try
        {
        	dataAccess.init();
        	tr = dataAccess.getTransactor();
			RB1State state = (RB1State)this.state;
			Quabevik rb = (Quabevik)this.rb;
			
			int startcluster = state.getFirstUploadCluster();
			int endcluster = state.getLastUploadCluster();
			byte[] buffer = new byte[ 16384 ];

			// Clusters are walked in descending order and blocks within a cluster from index 7
			// down to 0, so the last block on the device is seen first. cancel is checked in both
			// loops, so a cancel takes effect between blocks.
			for( int cl = endcluster; cl >= startcluster && !cancel; cl-- )
	        {
				boolean goodread = false;
				int attempt=0;
				for(; attempt<5; attempt++) {
					Resources.log("cluster: "+cl+" attempt: "+attempt);
				
					// read cluster
		            Msg8070i gs = new Msg8070i( 40, 1, 16384, cl * 32 );		
		            rb.write( gs.buffer );
		            rb.read( buffer );
	
		            // parse blocks
		            boolean gothighest = false;
		            int i;
		            for( i = 7; i >= 0 && !cancel; i-- )
		            {
			            AudioBlock ab = new AudioBlock( buffer, i * 2048, Resources.getInstance().breakOnClick() );
			            
			            // get the highest blockcount that is reasonable
			            if(!gothighest && ab.getBlockCount()!=0&& ab.getBlockCount()!=-1){
			            	// A count equal to lastblockcount means the device returned the
			            	// cluster already read. The connection is closed and rebuilt, with up
			            	// to six tries. The break below leaves goodread false, so the next
			            	// attempt rereads the same cluster.
			            	if(ab.getBlockCount()==lastblockcount){				            		
			            		Resources.log("*** Uploaded Previous Cluster again. ***");
			            		rb.close();
			            		
			            		Thread.sleep(1000);				            		
			            		int n=0;
			            		for(; n<=5; n++){
			            			try{
			            				// restart connection
			            				rb = new Quabevik();
			            				this.rb = rb;
			            				// successfully re-connected
			            				break;
			            			}catch(Exception e){
			            				Resources.log("Failed to restart. Attempt: "+n);
			            				// if it's the 5th failure, stop trying to connect
			            				if(n==5) 
			            					cl--;
			            				else
			            					Thread.sleep(1000);
			            			}
			            		}
			            		break;
			            	}else if(ab.getBlockCount()!=0&& ab.getBlockCount()!=-1){
				            	 lastblockcount=ab.getBlockCount();
			            		 gothighest = true;
			            		 goodread = true;
			            	}
			            }			            
			            
						if( ab.hasGoodSig() )
			            {
							int boundary;
							if( (boundary = process( ab, tr, dataAccess ) ) > 0 )
	            			{
	            				String reason = "unknown";
	
	            				switch( boundary )
	            				{
	            					case 1: reason = "notes boundary"; break;
	            					case 2: reason = "song  boundary"; break;
	            				}
	            				
	            				Resources.log( "recording "+reason +" - cluster=" + cl + " i=" + i );
		                    }
		                }
					    // The count goes up for every parsed block, including blocks without a
					    // good signature. Progress therefore advances by eight per read, and
					    // retries are counted again.
					    uploadedBlocks++;
					    listener.progressIndication(uploadedBlocks);
		            }
		            if(goodread){
		            	break;
		            }
	            }
				// After five failed attempts the cluster is skipped and never added to erasables,
				// so it is left on the device.
				if(!goodread){
					// give up
					Resources.log("Giving up.");
				}
				Resources.log("done cluster: "+cl);
				
				// Cluster numbers are stored negated, and erase undoes this with 0 - i.
				if(goodread)
					erasables.add(0-cl);
            }
			

			// catch last song here
		    if( lowMark > 0 && blocks != null ){ 
		    	emit( blocks, dataAccess );		    	
		    	Resources.log( "recording song  boundary - cluster=" + startcluster+ " (special case)" ); 
		    }
		    
		    if(cancel){
		    	listener.uploadCancelled();
		    }
		    else{
		        listener.uploadFinished();
		    }
        }
        finally{
        	// This runs even when reading throws, so blocks already processed are committed before
        	// any erasing. tr and listener are cleared afterwards.
        	Resources.log("uploader2 commiting changes");
        	tr.commit();
        	Resources.log("uploader2 erasing");
    		erase();
        	tr = null;
        	listener = null;
        }
	}

	private void erase() throws IOException {
		// Erasing is skipped entirely on cancel or error, but the list is cleared either way, so
		// the next upload starts with no queued clusters.
		if(needsErase && !cancel && !encounteredError){
			int cl;
			for(Integer i : erasables){
				cl = 0 - i.intValue();
				Resources.log("erasing cluster: "+cl);
				if(cl < 2048)	// clusters below 2048 are flash, the rest are MMC
					eraseOneFlash(cl);
				else
					eraseOneMMC(cl);
			}
		}
		erasables.clear();
	}
	
	/** Erase a single MMC cluster. */
	private void eraseOneMMC(int cl) throws IOException {
		// Command 42 is sent followed by the whole 16384-byte ffbuffer, then a 13-byte reply is
		// read.
		Msg8070i gs = new Msg8070i( 42, 1, 0, cl * 32 );		
		Quabevik rb = (Quabevik)this.rb;
        rb.write( gs.buffer );
        rb.write( ffbuffer );
        byte[] reply = new byte[13];
        rb.read(reply);
	}

	/** Erase a single flash cluster. */
	private void eraseOneFlash(int cl) throws IOException {
		// The flash erase sends only command 41, with no data payload, before reading the 13-byte
		// reply.
		Msg8070i gs = new Msg8070i( 41, 1, 0, cl * 32 );		
		Quabevik rb = (Quabevik)this.rb;
        rb.write( gs.buffer );
        byte[] reply = new byte[13];
        rb.read(reply);		
	}
	
	public static void main(String args[]){
		java.io.RandomAccessFile raf, rafout;
		try {
			// Copies the raw drive volume to a local file in 16384-byte chunks until read returns
			// no more bytes.
			raf = new java.io.RandomAccessFile("\\\\.\\E:", "r");
			rafout = new java.io.RandomAccessFile("C:\\temp\\mmc.dat", "rw");
			int n;
			byte[] buff = new byte[16384];
			while((n=raf.read(buff))>0){
				rafout.write(buff, 0, n);
			}			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
}
