/*
 * Reads recorded audio off a connected device, one cluster at a time from the last uploadable
 * cluster down to the first. Each 16384-byte reply is split into eight 2048-byte AudioBlocks, and
 * process groups the blocks into recordings keyed by block count. At each boundary, sendToDatabase
 * corrects the timestamp, skips known inums, extracts the audio, and writes the annotations,
 * recording, visit and audio frames through the Transactor. Finished clusters are queued and then
 * erased after each boundary and at the end. upload commits once when all clusters are done, then
 * tells the listener.
 */
package com.quabevik.jni;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.access.DataAccess;
import com.welmelix.quabevik.data.access.Transactor;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.lang.AnnotationData;
import com.welmelix.quabevik.data.lang.AnnotationDataImpl;
import com.welmelix.quabevik.data.lang.LocationData;
import com.welmelix.quabevik.data.lang.RecordingData;
import com.welmelix.quabevik.data.lang.RecordingDataImpl;
import com.welmelix.quabevik.data.lang.VisitDataImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

public class Uploader2 {
	private Quabevik rb;
	/**
	 * The recording being assembled, mapping Long block count to AudioBlock; it is null between
	 * recordings, so the next processed block starts a new map.
	 */
	private TreeMap blocks;
	/**
	 * Block count of a high-quality block that ended a recording; while it is positive, the first
	 * later block with a lower count closes the recording. -1 means none is pending.
	 */
	private long lowMark = -1;
	private UploadListener listener;
	private VisitDataImpl visit = null;
	private Calendar calendar = new GregorianCalendar();
	private int uploadedBlocks = 0;
	private boolean cancel = false;
	private Set erasables = new TreeSet();
	/**
	 * Payload written after each MMC erase command.
	 */
	private byte[] ffbuffer = new byte[16384];
	private boolean needsErase = true;
	/**
	 * startTime is host time at construction, recorderTime is the device RTC plus 4000 ms, and
	 * drift is their difference, used by sendToDatabase to correct timestamps.
	 */
	private long startTime,lastSync, drift,recorderTime;
	private boolean useDrift = false;
	/**
	 * True while successive recordings carry pre-2005 timestamps at or after lastuploadtime; their
	 * times are then derived from lastadjustedtime.
	 */
	private boolean nomansland = false;
	private long lastuploadtime = System.currentTimeMillis();
	private long lastadjustedtime;
	private int firmwareVersion;
	private String defaultComment = 
		Resources.getInstance().getString("General.Message.Upload.DefaultAnnotationComment");
	private long lastblockcount = -2;
	/**
	 * Date of the first block of the current recording; blocks arrive from highest offset down, so
	 * older blocks are measured against it for the length limit.
	 */
	private long highesttime = 0; 
	private State state;
	private Transactor tr;
	private DataAccess dataAccess;
	
	public Uploader2(UploadListener l, Quabevik rb, DataAccess dataAccess) throws IOException
	{
		this.listener = l;
		this.rb = rb;
		this.dataAccess = dataAccess;
		state = State.getState(rb);
		firmwareVersion = state.getSoftwareRev();

		boolean inSync = state.isTimeSynched();
		lastSync = state.getLastSync().getTime();
		recorderTime = state.getRTC().getTime() + 4000;
		startTime = System.currentTimeMillis();
		drift = startTime - recorderTime;
		long elapsed = startTime - lastSync;
		// Drift correction is used only when the clock was synced and drift is below this bound; a
		// negative drift always passes the bound test.
		if (inSync && drift < 50065408L) {
			useDrift = true;
			Resources.log("drift="+(drift/1000)+" in elapsed="+(elapsed/1000));
		} else	
			Resources.log("sync="+inSync+" drift="+drift);
		
		for (int i = 0; i < 16384; i++)
			ffbuffer[i] = 0;
		// When this is false, erase() still empties the queue, so clusters are never erased.
		needsErase = Resources.getInstance().eraseOnUpload();

		Resources.log("new Uploader");
	}
	
	public int getFirmwareVersion() {
		return firmwareVersion;
	}
	
	public int getTotalBlocks() throws IOException
	{
		return state.getUploadableBlocks();
	}
	
	public Quabevik getRB() { return rb; }
	public void setRB(Quabevik rb) { this.rb = rb; }
	
	public void cancel()
	{
		cancel = true;
	}
	
	private boolean encounteredError = false;
	public void upload() throws Exception
	{
		try {
			this.dataAccess.init();
			this.tr = dataAccess.getTransactor();
			
			// The range is inclusive and is walked from endcluster down, so the newest data is
			// read first.
			int startcluster = state.getFirstUploadCluster();
			int endcluster = state.getLastUploadCluster();

			byte[] buffer = new byte[16384];
			for (int cl = endcluster; !(cl < startcluster || cancel); cl--) {
				boolean goodread = false;
				// A read counts as good only when some block carries a count other than 0 or -1
				// that differs from the previous cluster's; up to five reads are tried.
				for (int attempt = 0; attempt < 5; attempt++) {
					Resources.log("cluster: "+cl+" attempt: "+attempt);
					
					// read 8 blocks from arm
					Msg8070i gs = new Msg8070i(40, 1, 16384, 
							32*cl); // 32 blocks per cluster
					// The reply fills the buffer with eight 2048-byte blocks.
					rb.write(gs.buffer);
					rb.read(buffer);
					boolean gothighest = false;
					// for each block
					for (int i = 7; i >= 0 && !cancel; i--) {
						// Blocks are taken from offset 7 down to 0, so the first valid count seen
						// is the cluster's highest.
						AudioBlock ab = new AudioBlock(buffer, i * 2048,
								Resources.getInstance().breakOnClick());

					    if (!gothighest && ab.getBlockCount() != 0 && ab.getBlockCount() != -1 ) {
							// The device returned the same data as the last cluster, so the
							// connection is reopened (up to six tries, n 0 to 5). The block loop
							// is then left with goodread still false, and the cluster is read
							// again.
							if (ab.getBlockCount() == lastblockcount) {
								Resources.log("*** Uploaded Previous Cluster again. ***");
								// restart the connection to the arm processor
							rb.close();
							Thread.sleep(1000L);
							// try to restart the device
								for (int n = 0; n <= 5; n++) {
									try {
										rb = new Quabevik();
										break;
									} catch (Exception e) {
										Resources.log("Failed to restart. Attempt: "+n);
										if (n == 5)
											throw e;
									}
									Thread.sleep(1000L);
								}
								break;
							}
							if (ab.getBlockCount() != 0 && ab.getBlockCount() != -1 ) {
								lastblockcount = ab.getBlockCount();
								gothighest = true;
								goodread = true;
							}
						}

						// if good signature on block
						if (ab.hasGoodSig()) {
							// The current cluster joins erasables only after all its blocks are
							// read, so a boundary erases only clusters completed earlier.
							switch (process(ab, tr, dataAccess)) {
                            case Uploader2.START_NOTES:
                                Resources.log("recording notes boundary - cluster="+cl+" i="+i);
                                erase();
                                break;
                            case Uploader2.START_SONG:
                                Resources.log("recording song  boundary - cluster="+cl+" i="+i);
                                erase();
                                break;
                            default:
							}
						}
						// Counts every block parsed, including blocks with bad signatures and
						// blocks from repeated reads.
						uploadedBlocks++;
						listener.progressIndication(uploadedBlocks);
					}
					if (goodread)
						break;
				}
				if (!goodread) {
					Resources.log("Giving up.");
					// After five failed reads the upload aborts before tr.commit, so nothing
					// written through tr is committed.
					throw new IOException();
				}
				Resources.log("done cluster: "+cl);
				erasables.add(new Integer(0 - cl)); // negated so the set iterates from the highest cluster down
			}
			// After the first cluster, a recording is emitted here only if a high-quality boundary
			// left lowMark set.
			if (lowMark > 0 && blocks != null) {
				// process the final pending recording
				emit(blocks, dataAccess);
				Resources.log("recording song  boundary - cluster="+startcluster+" (special case)");
			}
			
			Resources.log("uploader2 erasing");
	        erase(); // there may be pending erasures
	        
			Resources.log("uploader2 commiting changes");
			tr.commit();
			
			if (cancel) 
				listener.uploadCancelled();
			else
				listener.uploadFinished();
		}
		finally {
			// Runs on success and failure; progress callbacks after this point would need a new
			// listener.
			tr = null;
			listener = null;
		}
	}
	
	/**
	 * Negated keys iterate from the highest cluster down; numbers below 2048 use the flash erase,
	 * and the rest use the MMC erase.
	 */
	private void erase() throws IOException
	{
		if (needsErase) {
			Iterator it = erasables.iterator();
			while (it.hasNext()) {
				int cl = 0 - ((Integer)it.next()).intValue();
				Resources.log("erasing cluster: "+cl);
				if (cl < 2048) 
					eraseOneFlash(cl);
				else
					eraseOneMMC(cl);
			}
		}
		erasables.clear();
	}
	
	private void eraseOneMMC(int cl) throws IOException
	{
		Msg8070i gs = new Msg8070i(42, 1, 0, 32 * cl); 
		rb.write(gs.buffer);
		rb.write(ffbuffer);
		byte[] reply = new byte[13];
		// Each erase waits for a 13-byte reply before the next command.
		rb.read(reply);
	}

	private void eraseOneFlash(int cl) throws IOException
	{
		Msg8070i gs = new Msg8070i(41, 1, 0, 32 * cl);
		rb.write(gs.buffer);
		byte[] reply = new byte[13];
		rb.read(reply);
	}
	
	private static final int NO_INFO = 0,
		START_NOTES = 1, START_SONG = 2;
	
	/**
	 * Adds a block to the current recording and reports a boundary. Example: with lowMark 500,
	 * block 499 emits the old recording, starts a new one with 499, and returns START_SONG.
	 */
	private int process(AudioBlock ab, Transactor tr, DataAccess da) 
		throws IOException, UpdateException
	{
		if (blocks == null) {
			blocks = new TreeMap();
			lowMark = -1; // reset cutoff
			highesttime = ab.getDate().getTime();
		}
		else if (lowMark > 0 && ab.getBlockCount() < lowMark) {
			emit(blocks, da);
			blocks = null;
			process(ab, tr, da); // recursion starts a new one
			return START_SONG; // signify the boundary as song
		}
		// A repeated block count replaces the earlier block.
		blocks.put(new Long(ab.getBlockCount()), ab);
		
		// A boundary is a start block, or a non-prerecorded block lying at least MaxRecSecs
		// (default 900, so 900000 ms) before highesttime. A low-quality recording closes at once;
		// a high-quality one keeps collecting until counts drop below lowMark.
		if (ab.isStartBlock() ||
			(!ab.isPreRec() &&
                highesttime - ab.getDate().getTime() >= 1000 * 
                    Integer.parseInt(Resources.getInstance().getUIProperty("MaxRecSecs", "900")))) {
			// default time limit 15 minutes
			if (!ab.isHighQual()) {
				emit(blocks, da);
				blocks = null;
				return START_NOTES; //signify the boundary as notes
			}
			else
				lowMark = ab.getBlockCount();
		}
		
		return NO_INFO;
	}
	
	private void emit(TreeMap blocks, DataAccess da) throws IOException, UpdateException
	{
		sendToDatabase(blocks, da);	
	}

	private void sendToDatabase(TreeMap blocks, DataAccess da) throws IOException, UpdateException
	{	
		// if no blocks, don't bother
		if (blocks.size() == 0)
			return;
	
		// use the timestamp of the first block as the date
		AudioBlock ab = (AudioBlock)blocks.get(blocks.firstKey());
		Date date = ab.getDate();
		long t = date.getTime();
		if (useDrift && t >= 1128307200000L/*YEAR 2005 MS*/) {
			// interpolate the adjust amount
			double lastSyncOffset = t - lastSync;
			// The drift is scaled by how far t lies between lastSync and recorderTime. Example:
			// lastSync 0, recorderTime 1000000, t 500000 and drift 10000 give an adjustment of
			// 5000.
			double ratio = lastSyncOffset / (recorderTime - lastSync);
			long adjustment = (long) (drift * ratio);
			Resources.log("adjusting by "+(adjustment/1000));
			t = t + adjustment;
		}
		else if (t < 1128307200000L/*YEAR 2005 MS*/) {
			if (nomansland || t >= lastuploadtime) { 
				if (!nomansland) {
					nomansland = true;
					visit = null;
				}
				if (t > lastuploadtime)
					visit = null; // a new one will be added
				if (visit == null) {
					lastuploadtime = t;
					// A fresh visit is placed one hour (3600000 ms) before the previous adjusted
					// time. Otherwise the gap is kept: lastuploadtime 5000 with t 3000 gives
					// lastadjustedtime minus 2000.
					t = lastadjustedtime - 3600000;
				}
				else {
					long tt = t;
					t = lastadjustedtime - (lastuploadtime - t);
					lastuploadtime = tt;
				}
				Resources.log("spoofed date to: "+new Date(t));
			}
			else {
				lastuploadtime = t;
				// The recording keeps its offset from the device clock, moved onto host time: t =
				// startTime - (recorderTime - t).
				long delta = recorderTime - t;
				t = startTime - delta;
				Resources.log("changed date to: "+new Date(t));
			}
		}
		else {
			Resources.log("no adjustment");
			nomansland = false;
		}
		// Kept so that later pre-2005 recordings can be placed relative to this one.
		lastadjustedtime = t;

		int length = blocks.size();
		long type = 0L;
		// Serial and block count form the id; serial 12 with count 345 gives 120000000345.
		long inum = ab.getSerial() * 10000000000L + ab.getBlockCount();

		if (ab.isHighQual()) {
			// For high quality the block count is divided by 4 and type becomes 1; length is only
			// logged.
			length = length / 4;
			type = 1L;
		}
		
		Resources.log("Processing AudioBlocks: "+
				" "+ date+ 
				" length="+length+
				" type="+type+
				" inum="+inum);
		
		try {
			// The duplicate check runs before anything is written, so a recording already present
			// adds no visit, annotation or audio.
			if (dataAccess.getRecordingData(inum) != null) {
				Resources.log("ignoring duplicate inum="+inum);
				return; // already imported
			}
		}
		catch (AccessException e) {
			Resources.logStackTrace(e);
			throw new IOException("Duplicate check failed for inum="+inum+": "+e.getMessage());
		}
		
		AudioBlock[] ablocks = (AudioBlock[])
			(blocks.values().toArray(new AudioBlock[blocks.size()]));
		
		// extract audio to memory
		MP3Extractor2 mp3e = null;
		try {
			boolean skipStartBlocks = Resources.getInstance().isSet("SkipStartBlocks", true);
			int tailTrimMillis = Integer.parseInt(Resources.getInstance().getUIProperty("TailTrimMillis", "1000"));
			
			mp3e = new MP3Extractor2(ablocks, skipStartBlocks, tailTrimMillis);
		}
		catch (Exception e) {
			Resources.log("Failed to extract blocks: "+e.getMessage());
			// An extraction failure is logged and the recording is skipped without aborting the
			// upload.
			return;
		}

		if (visit == null) {
			Resources.log("Visit null ... need new visit.");
			addVisit(t); 
		}
		else if (!nomansland && dateChanged(visit, t)) {
			Resources.log("Date changed ... need new visit.");
			addVisit(t);
		}
	    
	    if (cancel)
	        return; // silently

		AnnotationData[] annotations = getAnnotations(ablocks, type == 1L);
		
		long[] annotationIds = 
			annotations.length == 0 ? null : new long[annotations.length];
		for (int i = 0; i < annotations.length; i++) {
			annotationIds[i] = tr.addAnnotation(annotations[i]);
		}
		RecordingData rd = new RecordingDataImpl(inum, 
				t, 
				0L, 
				annotationIds,
				type);
		
		tr.addRecording(rd);
		
		// The new inum is appended to the visit's id array, and the visit is written back.
		long[] old = visit.getRecordingIds();
		long ids[] = new long[old.length+1];
		System.arraycopy(old, 0, ids, 0, old.length);
		ids[old.length] = inum;
		visit.setRecordingIds(ids);
		tr.updateVisit(visit);
		
		Resources.log("Added recording:   "+rd);
		Resources.log("Visit "+visit);

		// Add the audio frames to the database.
		byte[] buf = mp3e.getAudio();
		long audioId = tr.nextId();
		long frameid = 0;
		// Frames are numbered from 1, so frameid ends equal to the frame count, which the duration
		// below is derived from.
		while(buf != null && buf.length > 0)
		{
			tr.addAudio(audioId, ++frameid, buf);
			buf = mp3e.getAudio();
		}
		// Update the recording with the audio id and a duration derived from the frame count.
		tr.updateAudioIdAndDuration(inum, audioId, (long) (frameid / 0.03828125));
	}
	
	/**
	 * Asks the listener for a location; a null answer cancels the upload. A visit created in
	 * nomansland carries the warning key.
	 */
	private void addVisit(long t) throws IOException, UpdateException
	{
		// otherwise add a new visit
		Date d = new Date(t);
		final LocationData loc = listener.getLocation(d);

		// if the location is null, the user cancelled upload at location selection
		if (loc == null) {
			cancel = true;
			Resources.log("Upload cancelled from select location for visit dialog");
		}

		if (cancel) 
			return;
		
		// Gives the calendar the location's zone, so dateChanged compares days in that zone.
		calendar.setTimeZone(TimeZone.getTimeZone(loc.getTimeZone()));
		visit = new VisitDataImpl(0L, 
					"", 
					nomansland ? "UploadDialog.VisitTimeWarning" : "",
					new long[0],
					loc.getId(),
					null,
					"",
                    0L,
                    t, // TIMESTAMP
                    loc.getTimeZone());
		tr.addVisit(visit);
		Resources.log("Added visit "+visit);
	}

	/**
	 * True when t2 and the visit's date fall on different year or day-of-year in the calendar's
	 * zone.
	 */
	private boolean dateChanged(VisitDataImpl v, long t2)
	{
		calendar.setTime(new Date(t2));
		int y2 = calendar.get(Calendar.YEAR);
		int d2 = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.setTime(new Date(v.getDate()));
		int y1 = calendar.get(Calendar.YEAR);
		int d1 = calendar.get(Calendar.DAY_OF_YEAR);
		
		return (y1 != y2 || d1 != d2);
	}
	
	/**
	 * Groups clicks into star annotations. A group ends after pauseCount click-free blocks (8 for
	 * songs, 2 otherwise) and gives min(3, clicks) stars. Example for notes with clicks 1,0,1,0,0:
	 * the sum reaches 2 and is emitted at the fifth block.
	 */
	private AnnotationData[] getAnnotations(AudioBlock[] blocks, boolean isSong)
	{
		int pauseCount = isSong ? 8 : 2;
		
		int accumulator = 0, countdown = 0;
		List l = new ArrayList();
		for (int i = 0; i < blocks.length; i++) {
			AudioBlock ab = blocks[i];
			int clicks = ab.getClicks();
			if (clicks > 0) {
				if (countdown == 0)
					accumulator = clicks;
				else
					accumulator += clicks;
				countdown = pauseCount;
			}
			else {
				if (countdown > 0)
					countdown--;
			}
			if (accumulator > 0 && countdown == 0) {
				int stars = Math.min(3, accumulator);
				Resources.log("Found "+stars+" stars");
				l.add(new AnnotationDataImpl(0L, 
						0L, 
						"", 
						defaultComment, 
						stars));
				accumulator = 0;
				countdown = 0;
			}
		}
		// A group still open at the last block is emitted too.
		if (accumulator > 0) {
			int stars = Math.min(3, accumulator);
			Resources.log("Found "+stars+" stars");
			l.add(new AnnotationDataImpl(0L, 
					0L, 
					"", 
					defaultComment, 
					stars));
		}
		AnnotationData[] annotations = new AnnotationData[l.size()];
		l.toArray(annotations);
		return annotations;
	}

}
