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
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Collects the audio blocks coming from the base and groups them into recordings.
 * High quality blocks are held back until a low quality block ends the recording,
 * then the collected blocks are stored as one recording of the current visit.
 */
public abstract class BaseUploader {

	// a map to collect blocks until complete
	protected TreeMap<Long,AudioBlock> blocks;
	/**
	 * Block count of a held high quality block that would have ended the recording; -1 or 0 means
	 * none, since process only checks values above zero.
	 */
	protected long lowMark = -1;
	protected Transactor tr;
	// clients may set upload listener
	protected UploadListener listener;

	// the current visit
	protected VisitDataImpl visit = null;

	/**
	 * Shared by addVisit and dateChanged; its time zone is the last visit location's, so day
	 * changes are judged in that zone.
	 */
	protected Calendar calendar = new GregorianCalendar();

	protected int uploadedBlocks = 0;
	protected boolean cancel = false;
	protected Set<Integer> erasables = new TreeSet<>();
	protected boolean needsErase = true;
	protected boolean encounteredError = false;

	protected long startTime;
	protected long lastSync;
	protected long drift;
	protected long recorderTime;
	protected boolean useDrift = false;
	protected boolean nomansland = false;
	protected long lastuploadtime = System.currentTimeMillis();
	protected long lastadjustedtime;
	protected int firmwareVersion;
	protected String defaultComment = Resources.getInstance().getString("General.Message.Upload.DefaultAnnotationComment");
	protected long lastblockcount = -2;

	protected DataAccess dataAccess;

	protected BaseQuabevik rb;
	protected State state;

	protected long highesttime = 0;


    protected BaseUploader(UploadListener uploadListener, BaseQuabevik base, DataAccess da) throws IOException {

        rb = base;
        state = rb.getState();
        listener = uploadListener;
        dataAccess = da;

        needsErase = Resources.getInstance().eraseOnUpload();

        firmwareVersion = state.getSoftwareRev();

		lastSync = state.getLastSync().getTime();

		boolean inSync = state.isTimeSynched();

		// Recorder clock shifted by the base's reported lag; drift below is host time minus this,
		// so a positive drift means the recorder runs behind.
		recorderTime = state.getRTC().getTime() + rb.getTimeLagms();
        startTime = System.currentTimeMillis();

        drift = startTime-recorderTime;
		long elapsed = startTime-lastSync;

		// trust the recorder clock only if it was in sync and the drift is small
		if (inSync &&
			drift < 50065408L )
		{
			// A negative drift, with the recorder ahead, always meets the limit.
			useDrift = true;
			Resources.log("drift="+(drift/1000)+" in elapsed="+(elapsed/1000));
		}
		else
		{
			Resources.log("sync="+inSync+" drift="+drift);
		}
		Resources.log("new Uploader");
	}

	/**
	 * Get the base quabevik we're using.
	 * @return BaseQuabevik.
	 */
	public BaseQuabevik getRB() {
		return rb;
	}

	/**
	 * Set the base quabevik we'll be using.
	 * @param rb BaseQuabevik.
	 */
	public void setRB(BaseQuabevik rb) {
		this.rb = rb;
	}

	public int getFirmwareVersion() {
	    return firmwareVersion;
	}

	public abstract void upload() throws Exception;

	/**
	 * Sum total of all recorded sound blocks known to the base.
	 * @return Sum of block counts.
	 * @throws IOException If reading from the device fails.
	 */
	public abstract int getTotalBlocks() throws IOException;

	public void cancel() {
		this.cancel = true;
	}

    /**
     * Do whatever processing we need for this block.
     * @param ab AudioBlock
     * @param tr Transactor
     * @param da DataAccess
     * @throws IOException
     * @throws UpdateException
     */
    protected int process(AudioBlock ab, Transactor tr, DataAccess da) throws IOException, UpdateException {

		// Returns 0 when the block is held, 1 when it closed and stored a recording, 2 when it
		// first flushed an earlier group and then started a new one with it.
		if (blocks==null)
		{
			blocks = new TreeMap<>();
			lowMark = -1;
			highesttime = ab.getDate().getTime();
		}
		else if (lowMark > 0 && ab.getBlockCount() <= lowMark)
		{
			// block count is back at or below the low mark; flush and start over
	        emit(blocks,da);
			blocks=null;
			// blocks is null now, so this call starts a fresh group with this block; the recursion
			// goes only one level deep.
			process(ab,tr,da);
			return 2;
		}

	    // Keyed by block count, so the group stays ordered by count and a repeated count replaces
	    // the earlier block.
	    blocks.put(ab.getBlockCount(),ab);

		// A recording ends at a start block, or at a non pre-record block dated at least
		// MaxRecSecs (default 900, so 900000 ms) before the group's first block.
		if (ab.isStartBlock() ||
		    ( !ab.isPreRec() &&
			  highesttime-ab.getDate().getTime() >= 1000 *
				Integer.parseInt(Resources.getInstance().getUIProperty("MaxRecSecs","900"))))
		{
			if (!ab.isHighQual())
			{
				emit(blocks,da);
				blocks=null;
				return 1;
			}
			else
			{
				// High quality groups are not stored here; the next block with a count at or below
				// this mark flushes them.
				lowMark = ab.getBlockCount();
			}
		}
		return 0;
	}



	protected void emit(TreeMap blocks,DataAccess da) throws IOException, UpdateException
	{
		sendToDatabase(blocks,da);
	}



	/**
	 * Store the collected blocks as a recording of the current visit.
	 * @param blocks TreeMap
	 * @throws IOException
	 * @throws UpdateException
	 */
	private void sendToDatabase(TreeMap blocks,DataAccess da)
		throws IOException,UpdateException
	{
		// An empty group stores nothing.
		if (blocks.size()==0)
			return;

		// get information about recording and create recording data

		AudioBlock ab = (AudioBlock)blocks.get(blocks.firstKey());

		// The lowest block count comes first in the map, so its date stands for the whole
		// recording.
		Date date = ab.getDate();
		long t = date.getTime();

		// a date far in the future means the recorder clock is wrong:
		// move it back and stop trusting the clock
		if (t - System.currentTimeMillis() > 31*24*60*60*1000L)	// could be far wrong
		{
			// 31*24*60*60*1000 is 2,678,400,000 ms, more than 31 days ahead. Only the year is
			// replaced; month, day and time stay.
			Resources.log("Bad date in future: "+date);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.set(Calendar.YEAR,2001);
			date=cal.getTime();
			t = date.getTime();
			useDrift = false;
			nomansland = true;
		}
		if (useDrift && t >= 1128307200000L)
		{
			// if we could trust the system clock of the box
			double lastSyncOffset = t - lastSync;
			// Linear share of the drift: with lastSync 0, recorderTime 1000 s, t 500 s and drift
			// 10 s, the ratio is 0.5 and 5 s is added.
			double ratio = lastSyncOffset/(recorderTime - lastSync);
			long adjustment = (long)(drift*ratio);
			Resources.log("adjusting by "+adjustment/1000);
			t += adjustment;
		}
		// if no trusted clock but time shows it was turned on already in no mans land
		else if (t < 1128307200000L)
		{
			// Outside no mans land, a recording older than the last one handled is placed as far
			// before startTime as it lay before the recorder clock, e.g. recorder at 10:00,
			// recording at 9:30, start at 15:00 gives 14:30.
			if (!nomansland && t < lastuploadtime)
			{
				// we just started
				lastuploadtime = t;
				// last rec is some time before startTime which is now
				t=recorderTime - t;
				// make it the same relative to start time
				t=startTime-t;
				Resources.log("changed date to: "+new Date(t));
			}
			else
			{
				if (!nomansland)
				{
					nomansland = true;
					visit = null;
				}

				// if new day, make a new visit
				if (t > lastuploadtime)
					visit = null;

				if (visit == null)
				{
					lastuploadtime = t;
					// one hour before the last adjusted time
					t = lastadjustedtime-1000*60*60;
				}
				else
				{
					// Keeps the gap to the previous recording: previous at 9:00 placed at 13:00,
					// this one at 8:40 goes to 12:40.
					long d = t;
					t = lastadjustedtime-(lastuploadtime-t);
					lastuploadtime = d;

				}
				Resources.log("spoofed date to: "+new Date(t));
			}
		}
		else
		{
			Resources.log("no adjustment");
			nomansland = false;
		}


		// The next recording in no mans land is placed relative to this value.
		lastadjustedtime = t;


		int length = blocks.size();
		long type = 0;
		// The recording id joins serial and block count, e.g. serial 3 and count 42 give
		// 30000000042; ids stay distinct only while counts are below 10^10.
		long inum = ab.getSerial()*10000000000L+ab.getBlockCount();

		if (ab.isHighQual())
		{
			// 4 low for each high
			length /= 4;
			// Type 1 marks high quality; it also selects the longer click pause in getAnnotations.
			type = 1;
		}
		Resources.log("Processing AudioBlocks:  "+date+" length="+length+" type="+type+" inum="+inum);

        // ignore duplicate blocks on next uploads
        try {
            // A recording already stored under this id is skipped, so uploading the same blocks
            // again adds nothing; a failed lookup also skips it and flags encounteredError.
            if (dataAccess.getRecordingData(inum)!=null) {
                Resources.log("ignoring duplicate inum=" + inum);
                return;
            }
        } catch (AccessException e) {
            Resources.logStackTrace(e);
            encounteredError = true;
            return;
        }

        AudioBlock[] ablocks = (AudioBlock[])blocks.values().toArray(new AudioBlock[blocks.size()]);

        MP3Extractor2 mp3e;
        try
        {
			boolean skipStartBlocks = Resources.getInstance().isSet("SkipStartBlocks",true);
			int tailTrimMillis = Integer.parseInt(Resources.getInstance().getUIProperty("TailTrimMillis","1000"));
            mp3e = new MP3Extractor2(ablocks,skipStartBlocks,tailTrimMillis);
        }
        catch (Exception e)
        {
            // Returning here leaves the visit and the database untouched for this group.
            Resources.log("Failed to extract blocks: "+e.getMessage());
            return;
        }

		// if current day, add to visit.  Add a new one if needed
		if (visit==null)
		{
			Resources.log("Visit null ... need new visit.");
			addVisit(t);
		}
		else if (!nomansland && dateChanged(visit,t))
		{
			Resources.log("Date changed ... need new visit.");
			addVisit(t);
		}
		else
		{
			// Reached in no mans land or on the same day; the visit takes this recording's time.
			visit.setDate(t);
		}

		// addVisit sets cancel when no location is chosen; stop before the recording is written.
		if (cancel)
			return;

        AnnotationData[] annotations = getAnnotations(ablocks,type==1);
        // No annotations are stored as a null id array, not an empty one.
        long[] annotationIds = annotations.length==0?null:new long[annotations.length];
        for (int i=0;i<annotations.length;i++)
        {
            annotationIds[i] = tr.addAnnotation(annotations[i]);
        }

		RecordingData rd = new RecordingDataImpl(inum, t, 0, annotationIds, type);
		tr.addRecording(rd);
		// The visit's id array is replaced by a copy one longer, with inum appended.
		long[] old = visit.getRecordingIds();
		long[] ids = new long[old.length+1];
		System.arraycopy(old,0,ids,0,old.length);
		ids[old.length] = inum;
        visit.setRecordingIds(ids);
		tr.updateVisit(visit);

		Resources.log("Added recording:   "+rd);
		Resources.log("Visit "+visit);

		byte[] buf = mp3e.getAudio();
		long audioId = tr.nextId();
		// Frames are numbered from 1, so frameid ends as the frame count that the duration is
		// derived from.
		long frameid=0;
		while (buf!=null && buf.length > 0) {
			tr.addAudio(audioId,++frameid,buf);
			buf = mp3e.getAudio();
		}
		tr.updateAudioIdAndDuration(inum,audioId,(long)(frameid/0.03828125));
	}



    /**
	 * Create a new visit for the current date, add it to this session
	 * @param t long
	 */
	private void addVisit(long t) throws IOException, UpdateException {
        Date d = new Date(t);
		// A null location cancels the whole upload and no visit is created.
		LocationData loc = listener.getLocation(d);
		if (loc==null) {
			cancel=true;
			Resources.log("Upload cancelled from select location for visit dialog");
		}
		if (!cancel) {
			// Also sets the zone that dateChanged uses for later recordings.
			calendar.setTimeZone(TimeZone.getTimeZone(loc.getTimeZone()));
			visit = new VisitDataImpl(
				0,"",
				nomansland? "UploadDialog.VisitTimeWarning":"",
				new long[0],
				loc.getId(),
				null,
				"",
				0,
				t,
				loc.getTimeZone());
			tr.addVisit(visit);
			Resources.log("Added visit "+visit);
		}
	}


	/**
	 * see if the old visit and new time represent different days
	 */
	private boolean dateChanged(VisitDataImpl oldVisit, long newTime) {
		// Compares year and day of year in the calendar's current zone; the shared calendar is
		// left holding the old visit's date.
		calendar.setTime(new Date(newTime));
		int newYear = calendar.get(Calendar.YEAR);
		int newDay = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.setTime(new Date(oldVisit.getDate()));
		int oldYear = calendar.get(Calendar.YEAR);
		int oldDay = calendar.get(Calendar.DAY_OF_YEAR);
		return oldYear != newYear || oldDay != newDay;
	}


    private AnnotationData[] getAnnotations(AudioBlock[] blocks, boolean isSong) {
		// A click group ends after this many blocks without clicks: 8 for high quality, 2
		// otherwise.
		int pauseCount = isSong? 8 : 2;
        int accumulator = 0;
        int countdown=0;
        List annotationList = new ArrayList();
        for (int i=0;i<blocks.length;i++)
        {
            AudioBlock ab = blocks[i];
            int clicks = ab.getClicks();
            if (clicks > 0)
            {
                if (countdown==0)
                    accumulator = clicks;
                else
                    accumulator += clicks;
                countdown = pauseCount;
            }
            else if (countdown > 0)
            {
                countdown--;
            }
            if (accumulator > 0 && countdown==0)
            {
                // At most 3 stars per group. With pause 2 and clicks 1,0,1,0,0 the result is one
                // group of 2 stars.
                int stars = Math.min(3,accumulator);
                Resources.log("Found "+stars+" stars");
                annotationList.add(new AnnotationDataImpl(0,0,"",defaultComment,stars));
                countdown=0;
                accumulator=0;
            }
        }
        // A group still open at the last block is kept too.
        if (accumulator > 0)
        {
            int stars = Math.min(3,accumulator);
            Resources.log("Found "+stars+" stars");
            annotationList.add(new AnnotationDataImpl(0,0,"",defaultComment,stars));
        }
        AnnotationData[] annotations = new AnnotationData[annotationList.size()];
        annotationList.toArray(annotations);
        return annotations;
    }
}
