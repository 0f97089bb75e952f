package com.welmelix.quabevik.data.idb;

import com.dorsavo.Attribute;
import com.dorsavo.Cu;
import com.dorsavo.DorsaVo;
import com.welmelix.quabevik.data.lang.AudioAccess;

import java.io.IOException;

/**
 * Implementation of the Audio data objects and QuabevikDB
 * access objects: the audio of a recording is kept one MP3 frame
 * an item, the frames numbered from 1.
 */

public class AudioAccessImpl extends BaseAccessImpl implements AudioAccess {
	
	private static final BaseEntity AUDIO = new AudioEntity(6L);
	
	// Attributes:
	private static final Attribute FRAME = new Attribute(61L);	//frame id, then the frame's bytes
	
	/** The frame this object reads and writes. */
	private long frameId;
	
	AudioAccessImpl(long audioId, DorsaVo db) {
		// Frame 0 is never a frame, since frames are numbered from 1; this form names the whole
		// clip.
		this(audioId, 0L, db);
	}
	
	AudioAccessImpl(long audioId, long frameId, DorsaVo db) {
		super(audioId, db);
		this.frameId = frameId;
	}
	
	@Override
	protected BaseEntity getEntity() { return AUDIO; }
	
	/**
	 * Returns the start of the keys of the frames of an audio clip.
	 * @param audioId the audio id
	 * @return a new Cu
	 */
	static Cu framesKey(long audioId) {
		// In each frame key this prefix is followed by the frame id, then the frame's bytes.
		return Cu.alloc().append(AUDIO).append(audioId).append(FRAME);
	}
	
	/**
	 * Returns the bytes of the frame whose key is in cu.
	 * @param cu the key of a frame
	 * @param offset where the bytes start in the key
	 * @return see above
	 */
	private static byte[] bytesAt(Cu cu, int offset) {
		byte[] bytes = new byte[cu.byteArrayLength(offset)];
		cu.byteArrayAt(offset, 0, bytes, 0, bytes.length);
		return bytes;
	}
	
	protected static AudioAccess get(long audioId, long frameId, DorsaVo db)
			throws IOException {
		AudioAccessImpl frame = new AudioAccessImpl(audioId, frameId, db);
		// Null when the clip has no frame with this id.
		return (frame.getAudioBytes() != null) ? frame : null;
	}
	
	protected static AudioAccess get(long audioId, DorsaVo db)
			throws IOException {
		if (exists(AUDIO, audioId, db)) {
			return new AudioAccessImpl(audioId, db);
		} else {
			return null;
		}
	}
	
	/**
	 * Moves the frames after splitFrame to another audio id, numbered
	 * from 1.
	 * @param fromAudioId the audio to split
	 * @param toAudioId the audio that gets the frames after splitFrame
	 * @param splitFrame the last frame that stays
	 * @param db the database
	 * @throws IOException on IO error
	 */
	protected static void transposeFrames(long fromAudioId, long toAudioId, int splitFrame, DorsaVo db)
			throws IOException {
		AudioAccessImpl to = new AudioAccessImpl(toAudioId, db);
		Cu cu = null;
		try {
			cu = framesKey(fromAudioId);
			// Only keys that start with this clip's frame prefix are visited.
			int length = cu.length();
			// every frame after splitFrame sorts above this key
			cu.append(splitFrame + 1L);
			int offset = cu.length();
			long frameId = 0L;
			while (db.next(cu, length)) {
				// Moved frames are renumbered from 1: with splitFrame 10, frames 11 and 12 become
				// frames 1 and 2 of toAudioId. Each frame is written to the target before it is
				// deleted from the source.
				to.addAudio(++frameId, bytesAt(cu, offset));
				db.delete(cu);
			}
		}
		finally {
			cu.dispose();
		}
	}
	
	//
	// Implementation of AudioAccess:
	//
	
	public long getFrameId() {
		return frameId;
	}
	
	public byte[] getAudioBytes() 
			throws IOException {
		Cu cu = null;
		try {
			cu = framesKey(id).append(frameId);
			int length = cu.length();
			// No key starts with this frame's prefix, so the frame was never stored.
			if (!db.next(cu, length)) {
				return null;
			}
			return bytesAt(cu, length);
		}
		finally {
			cu.dispose();
		}
	}
	
	public void addAudio(byte[] audioBytes) 
			throws IOException {
		addAudio(frameId, audioBytes);
	}
	
	public void addAudio(long frameId, byte[] audioBytes) 
			throws IOException {
		Cu cu = null;
		try {
			cu = framesKey(id).append(frameId);
			int length = cu.length();
			cu.append(audioBytes, 0, audioBytes.length);
			// The first length bytes name the frame; the audio bytes follow in the same key.
			db.update(cu, length);
		}
		finally {
			cu.dispose();
		}
	}
	
	public int countFrames() 
			throws IOException {
		Cu first = null;
		Cu last = null;
		try {
			first = framesKey(id);
			// Every frame id sorts at or below Long.MAX_VALUE, so all frame keys of the clip lie
			// between these two bounds.
			last = framesKey(id).append(Long.MAX_VALUE);
			return (int) db.getMaxDiff(first, last);
		}
		finally {
			first.dispose();
			last.dispose();
		}
	}
	
}
