/*
 * Uploads the recording file from a Quabevik2 device, walking it from the last uploadable
 * half-megabyte block back to the first, and through each block's audio records from last to
 * first. Each record with a good signature goes to the inherited process method inside one
 * DataAccess transaction, and progress is reported to the listener. The transaction is committed
 * in a finally block. Only after that, and only if there was no cancel or error, does erase move
 * the device's next-free pointer back over the blocks that were read.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.DataAccess;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RB2Uploader extends BaseUploader {

	public RB2Uploader(UploadListener l, Quabevik2 rb, DataAccess dataAccess) 
	throws IOException {
		super(l, rb, dataAccess);
	}

	@Override
	public int getTotalBlocks() throws IOException {
		// Uploadable bytes divided by 2048, dropping any remainder.
		return (int) (((RB2State) state).getUploadableLength() / 2048L);
	}

	@Override
	public void upload() throws Exception {
		RandomAccessFile raf = null;
		try {
			dataAccess.init();
			tr = dataAccess.getTransactor(); 
			// Rounds the byte count up so that a partly filled last block is still read; endblock
			// is one past the last block index.
			int endblock = (int) (RB2Params.roundUpToBlock(((RB2State) state).getUploadableLength()) / RB2Params.BLOCK_SIZE);
			byte[] buffer = new byte[524288];
			raf = new RandomAccessFile(((Quabevik2) rb).getRecFile(), "r");
	
			// read the recording backwards, one 1/2MB block at a time
			for (int bl = endblock-1; bl >= 0 && !cancel; bl--) {
				raf.seek(bl*RB2Params.BLOCK_SIZE);
				// A short or end-of-file read returns fewer bytes, so only the whole audio blocks
				// in the part actually read are decoded; a result of -1 gives no iterations.
				int bytesread = raf.read(buffer);

				for (int i=bytesread / RB2Params.BYTES_PER_AUDIOBLOCK - 1; i >= 0 && !cancel; i--) {
					AudioBlock ab = new RB2AudioBlock(buffer, i*RB2Params.BYTES_PER_AUDIOBLOCK, Resources.getInstance().breakOnClick());

					if (!ab.hasGoodSig())
						// got an old block
						continue;
					
					// Return values 1 and 2 mark notes and song boundaries and are only logged;
					// every block with a good signature counts toward progress.
					switch(process(ab, tr, dataAccess)) {
					case 1:
						Resources.log("recording notes boundary - block="+bl+" i="+i);
						break;
					case 2:
						Resources.log("recording song  boundary - block="+bl+" i="+i);
						break;
					}
					uploadedBlocks++;
					listener.progressIndication(uploadedBlocks);
				}
				// keep track of which blocks can be erased once the changes are committed
				Resources.log("done block: "+bl);
				// Block numbers are stored negated here and negated back in erase.
				erasables.add(0-bl);
				
			}
			// Emits any blocks the base class still holds after the loop, when lowMark is
			// positive.
			if (lowMark > 0 && blocks != null) {
				emit(blocks, dataAccess); 
				Resources.log("recording song  boundary - block=0 (special case)");
			}

			if (cancel)
				listener.uploadCancelled();
			else
				listener.uploadFinished();
	
		} finally {
			Resources.log("uploader2 commiting changes");	
			// The commit runs even after an exception or a cancel, and always before erase, so
			// data is stored before the device pointer moves.
			tr.commit();
			Resources.log("RB2uploader2 erasing");	
			erase();
			tr = null;
			listener = null;
			if (raf != null)
				raf.close();
		}
	}
	private void erase() throws IOException {
		// Skipped after a cancel or an error. Otherwise, for each stored block it re-reads the
		// state, sets next free to that block's first sector and writes the state back.
		if (needsErase && !cancel && !encounteredError)
			// now the commit has worked we wipe the erased stuff
			for (Integer erasable : erasables) {
				int bl = 0-erasable.intValue();
				Resources.log("erasing block: "+bl);
				RB2State st = (RB2State) rb.getState();
				st.setNextFree(st.getRecStartSector() + bl*RB2Params.SECTORS_PER_BLOCK);
				rb.setState(st);
			}
		erasables.clear();
		
	}
}
