package com.quabevik.jni;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.access.DataAccess;
import com.welmelix.quabevik.data.access.Transactor;
import com.welmelix.quabevik.data.access.UpdateException;
import com.welmelix.quabevik.data.idb.IDBDataAccessImpl;
import com.welmelix.quabevik.data.lang.RecordingData;
import com.welmelix.quabevik.data.lang.RecordingDataImpl;
import com.welmelix.quabevik.data.lang.VisitDataImpl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Reads device clusters from endcluster down to startcluster, splits each into eight 2048-byte
 * audio blocks and groups them into recordings written out as MP3 files.
 */
public class Uploader
{
	private VisitDataImpl visit;
	private long nextid;
	private TreeMap blocks;
	private int startcluster;
	private int endcluster;
	private BaseQuabevik rb;
	private String timezone;
	private Transactor tr;
	private SimpleDateFormat sdf;
	private DataAccess da;

	/**
	 * Block count of the last high quality start block in the current set; -1 means none seen, so
	 * no song boundary can form.
	 */
	long lowMark = -1L;

	public Uploader( int startcluster, int endcluster, BaseQuabevik rb, String timezone )
	{
		this( startcluster, endcluster, rb, timezone, new IDBDataAccessImpl() );
	}

    public Uploader( int startcluster, int endcluster, BaseQuabevik rb, String timezone, DataAccess da )
    {
    	this.startcluster = startcluster;
        this.endcluster = endcluster;
        this.rb = rb;
        this.timezone = timezone;
        this.da = da;

        visit = null;
        sdf = new SimpleDateFormat( "yyyy-MM-dd" );
        // Formatting through a calendar in the configured zone makes visit dates compare by
        // calendar day in that zone, not the JVM default.
        sdf.setCalendar( Calendar.getInstance( TimeZone.getTimeZone( timezone )));
    }

    public void upload()
    {
        int boundary;
        try
        {
        	da.init();
        	// Ids are handed out from this setting, starting at 1 if unset; the advanced value is
        	// written back before commit so later runs do not reuse ids.
        	nextid = da.getSetting( "ticket", 1 );
        	tr = da.getTransactor();
        	Quabevik rb = (Quabevik)this.rb;

			// Clusters and the blocks within them are walked from high to low, so block counts
			// normally arrive descending and a lower count ends a song.
			for( int cl = endcluster; cl >= startcluster; cl-- )
	        {
				// read cluster
	            Msg8070i gs = new Msg8070i( 40, 1, 16384, cl * 32 );
	            // One cluster is 16384 bytes: eight blocks of 2048, with block i at offset i *
	            // 2048.
	            byte[] buffer = new byte[ 16384 ];

	            rb.write( gs.buffer );
	            rb.read( buffer );

	            // parse blocks
	            for( int i = 7; i >= 0; i-- )
	            {
		            AudioBlock ab = new AudioBlock( buffer, i * 2048, Resources.getInstance().breakOnClick() );

		            if( ab.hasGoodSig() )
		            {
						if( (boundary = process( ab, tr ) ) > 0 )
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
	            }
            }

			// catch last song here
		    if( lowMark > 0 && blocks != null ){ emit( blocks ); Resources.log( "recording song  boundary - cluster=" + startcluster+ " (special case)" ); }

			// write the next ticket
        	tr.updateSetting( "ticket", nextid );
        	// Nothing is committed if an IOException or UpdateException is thrown; release still
        	// runs in finally.
        	tr.commit();
        }
        catch( IOException ioe )
        {
        	Resources.logStackTrace( ioe );
        }
        catch( UpdateException ue )
        {
        	Resources.logStackTrace( ue );
        }
        finally
        {
        	try
        	{
        		da.release();
        	}
        	catch( IOException ioe )
        	{
        		Resources.logStackTrace( ioe );
        	}
        }
    }

    /**
     * Process an audio block.  Blocks are accumulated in a TreeMap sorted by their block count.
     * A start block in low quality mode marks a boundary between individual notes: the blocks
     * accumulated so far are emitted as one recording.
     *  <br>
     * A start block in high quality mode sets the low mark.  A later block with a lower block
     * count marks a song boundary: the accumulated blocks are emitted and a new set is begun
     * with this block.
     *	<br>
     * 	This routine returns 1 when a note boundary is formed and 2 when a song boundary is formed.
     */

    private int process( AudioBlock ab, Transactor tr )
    	throws IOException, UpdateException
    {
		// A fresh set always clears the low mark, so a boundary only forms against a start block
		// from the same set.
		if( blocks == null ){ blocks = new TreeMap(); lowMark = -1; }
        else
        {
            if( lowMark > 0 && ab.getBlockCount() < lowMark )
            {
                emit( blocks ); blocks = null;
				// With blocks now null, this call starts a new set holding this block, so
				// recursion goes only one level; its result is discarded and 2 is returned even if
				// the block also ends a note.
				process( ab, tr );
                return 2;
    		}
         }

        // key blocks by block count so they stay sorted
        Resources.log( "bc=" + ab.getBlockCount() + " " + ab.isStartBlock() );
        // A block whose count is already in the set replaces the earlier one.
        blocks.put( new Long( ab.getBlockCount()), ab );

        // if we got a start code
        if( ab.isStartBlock() )
        {
			if( !ab.isHighQual() )
			{
        		emit( blocks ); blocks = null;
				return 1;
            }
            // Only a count above zero arms the low mark, since the boundary test requires lowMark
            // > 0.
            lowMark = ab.getBlockCount();
		}

		return 0;
	}

    /**
     * Write the contents of the sorted TreeMap out as an MP3 file.
     */

    private void emit( TreeMap blocks ) throws IOException, UpdateException
	{
		emitAudio( blocks );
	}

   /**
     * Store the contents of the sorted TreeMap into the database.
     */

    private void sendToDatabase( TreeMap blocks )
    	throws IOException, UpdateException
    {
        long t;
        int length;
        long type;
        long inum;

        if( blocks.size() == 0 ) return;

        // slotserial is a 6 digit number (0000xxxxxx) and the block count is 10 digits max
        AudioBlock ab = (AudioBlock)blocks.get( blocks.firstKey());
		Date date = ab.getDate();

		// Dates at or before this fixed cutoff, or later than now, are logged and the recording is
		// dropped.
		if(( t = date.getTime()) <= 978307200000L || t > System.currentTimeMillis())
		{
			Resources.log( "Bad date: " + date );
			return;
		}

		if( visit == null ) addVisit( t );
		// A recording dated on a different day than the current visit starts a new visit.
		if( !sdf.format( date ).equals( sdf.format( new Date(visit.getDate()))))
		{
			addVisit( t );
		}

		// build a Recording record
		length = blocks.size(); type = 0;
		// Serial shifted by ten decimal digits plus the first block count, e.g. serial 123456 and
		// count 42 give 1234560000000042; counts must stay below 10^10 to keep numbers distinct.
		inum = ab.getSerial() * 10000000000L + ab.getBlockCount();

		// High quality sets count a quarter of their blocks as length, e.g. 10 blocks give 2.
		if( ab.isHighQual()){ length = length / 4; type = 1L; }
		Resources.log( date + " length=" + length + " type=" + type + " inum=" + inum );

		// TreeMap values come out in ascending block count order.
		AudioBlock[] ablocks = (AudioBlock[]) (AudioBlock[])blocks.values().toArray( new AudioBlock[ blocks.size() ] );

		MP3Extractor mp3e = null;

		// If the extractor cannot be built, the recording is logged and skipped with nothing
		// stored.
		try{ mp3e = new MP3Extractor( ablocks ); }
		catch( Exception e )
		{
			Resources.log( e.getMessage());
			return;
		}

		RecordingData rd = new RecordingDataImpl( inum, t, 0, null, type );
		tr.addRecording( rd );

		// now update visit and enter its ids into recordings table
		long[] old = visit.getRecordingIds();
		long[] ids = new long[ old.length + 1 ];

		System.arraycopy( old, 0, ids, 0, old.length );
		ids[ old.length ] = inum;

		// put date into visit for last recording
		visit.setDate( t ); visit.setRecordingIds( ids );
		tr.updateVisit( visit );

		// write the MP3 frames
		byte[] buf = mp3e.getAudio();
		// Audio ids and visit ids share the nextid counter; frame ids start at 1.
		long audioId = nextid++, frameid = 0;

		while( buf != null && buf.length > 0 )
		{
			tr.addAudio( audioId, ++frameid, buf );

			// read the next frame
			buf = mp3e.getAudio();
		}

		// The duration stored below truncates, e.g. 100 frames give 100 / 0.03828125 = 2612.
		Resources.log( "frame count is "+frameid );

		// tell recording record what audio to play back.  The duration is the frame count
		// divided by 0.03828125.
		tr.updateAudioIdAndDuration( inum, audioId,
			(long)( frameid / 0.03828125 ));
    }

    private void addVisit( long t )
    	throws IOException, UpdateException
    {
		Resources.log( "adding visit" );
		// Each new visit consumes one id from nextid.
		visit = new VisitDataImpl( nextid++, "TestDay", "Test Day", new long[0], 0x11, null,
			"XQZ", 0, t, timezone );

		tr.addVisit( visit );
	}


    private void emitAudio( TreeMap blocks )
    	throws IOException
    {
		// dump the recording to a file named after its recording number
        long first, prev, inum;

        AudioBlock ab = (AudioBlock)blocks.get( blocks.firstKey());
        if( blocks.size() == 0 ) return;

		ab = (AudioBlock)blocks.get( blocks.firstKey());
        Resources.log( ab.getDate().toString());
        first = ab.getBlockCount();
        prev = ( first - 1 );

        // The file name uses the lowest block count in the set, the same scheme as the recording
        // number.
        inum = ab.getSerial() * 10000000000L + first;
        AudioBlock[] ablocks = (AudioBlock[])(AudioBlock[])blocks.values().toArray( new AudioBlock[ blocks.size() ] );

        MP3Extractor2 mp3e = null;
        // An extractor failure skips the recording without any log entry.
        try{ mp3e = new MP3Extractor2( ablocks ); }
        catch( Exception e ){ return; }

        // Written to the working directory; an existing file of the same name is overwritten.
        FileOutputStream fos = new FileOutputStream( inum + ".mp3" );
        byte[] buf = mp3e.getAudio();

        while( buf != null && buf.length > 0 )
        {
            fos.write( buf );
            buf = mp3e.getAudio();
        }

        fos.close();
	}
}
