package com.welmelix.quabevik.data.idb;

import com.dorsavo.Cu;
import com.dorsavo.DorsaVo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the MP3 frames of an audio clip in the database one after the
 * other, as one stream of bytes.
 */
public class AudioInputStream extends InputStream {

	private DorsaVo db;
	/** The key of the current frame. */
	private Cu key;
	/** The length of the keys' common start. */
	private int prefixLength;
	/** Where the frame's bytes start in the key. */
	private int offset;
	private int frameLength = 0;
	private int position = 0;

	/**
	 * Constructor
	 * @param audioId the audio id
	 * @param skipFrames the number of frames to skip
	 * @param db the database
	 */
	public AudioInputStream(long audioId, long skipFrames, DorsaVo db) {
		this.db = db;
		key = AudioAccessImpl.framesKey(audioId);
		prefixLength = key.length();
		// every frame after the skipped ones sorts above this key
		key.append(skipFrames + 1L);
		// With skipFrames 2 the stream starts at frame 3. No frame is loaded until the first read.
		offset = key.length();
	}

	@Override
	public int read() throws IOException {
		if (!hasBytes()) {
			return -1;
		}
		return key.byteArrayByteAt(offset, position++);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// A zero-length request returns 0 even at the end of the audio, as InputStream requires.
		if (len == 0) {
			return 0;
		}
		if (!hasBytes()) {
			return -1;
		}
		int n = Math.min(len, frameLength - position);
		key.byteArrayAt(offset, position, b, off, n);
		position += n;
		return n;
	}

	/**
	 * Loads the next frame if the current one is read.
	 * @return false at the end of the audio
	 * @throws IOException on IO error, or if the stream is closed
	 */
	private boolean hasBytes() throws IOException {
		if (key == null) {
			throw new IOException("closed");
		}
		// This loops so that frames with no bytes are skipped. Both values start at 0, so the
		// first call loads the first frame.
		while (position == frameLength) {
			if (!db.next(key, prefixLength)) {
				return false;
			}
			frameLength = key.byteArrayLength(offset);
			position = 0;
		}
		return true;
	}

	@Override
	public void close() {
		// After close, every read throws IOException.
		Cu.dispose(key);
		key = null;
	}
}
