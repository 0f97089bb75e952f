/*
 * Writes one visit to an XML file in the export directory and copies the audio of recordings whose
 * kind the export options request. exportVisit opens a root visit element and writes the visit
 * details as simple value tags. It then writes a recordings block, in which exportRecording writes
 * one recording element per annotation and decides whether audio is copied. Each recording's audio
 * is copied at most once, from its first row, and the skipAudio flag suppresses the copy for every
 * other row. init must supply the model and data access before any export; release clears them.
 */
package com.welmelix.quabevik.data.export;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataModel;
import com.welmelix.quabevik.data.ExportListener;
import com.welmelix.quabevik.data.ExportOptions;
import com.welmelix.quabevik.data.Exporter;
import com.welmelix.quabevik.data.access.AccessException;
import com.welmelix.quabevik.data.access.DataAccess;
import com.welmelix.quabevik.ui.lang.Annotation;
import com.welmelix.quabevik.ui.lang.Note;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.SongNote;
import com.welmelix.quabevik.ui.lang.TextNote;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.ui.lang.VoiceNote;
import com.welmelix.quabevik.util.BirdUtil;
import com.welmelix.quabevik.util.StringUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class XmlExporter implements Exporter {
    protected DataModel     model;
    protected DataAccess    access;
    protected DateFormat    durationFormat;
    /**
     * Set only around exportAnnotation calls that must not copy audio, and reset in a finally
     * block so an exception cannot leave it set for later recordings.
     */
    private boolean         skipAudio;

    public XmlExporter () {
        durationFormat = new SimpleDateFormat ("k:mm:ss");
    }

    public void init (DataModel model, DataAccess access, ExportImpl noop) {
        this.model = model;
        this.access = access;
    }

    public void release () {
        model = null;
        access = null;
    }

    public void exportVisit (File exportDir, long visitId, ExportOptions options, ExportListener listener) throws AccessException,
    IOException {
        Resources.log ("Exporting visit " + visitId + " ...");
        listener.exportStarted ();

        // The visit is loaded from the model set in init, and ExportUtil derives the file from the
        // "xml" extension. listener.exportComplete is called only after the writer is closed.
        Visit visit = model.getVisit (visitId);
        File exportFile = ExportUtil.getExportFile (exportDir, "xml", visit);
        PrintWriter out = new PrintWriter (new FileWriter (exportFile));
        initPage (out);
        exportVisitHeader (visit, out);
        exportRecordings (exportDir, visit, out, options, listener);
        closePage (out);
        out.flush ();
        out.close ();

        listener.exportComplete (exportFile.getPath ());
    }

    protected void initPage (PrintWriter out) {
        out.println ("<visit>");
    }

    protected void closePage (PrintWriter out) {
        out.println ("</visit>");
    }

    public void exportRecording (File f, long recordingId) throws AccessException, IOException {
        InputStream in = access.getInputStream (recordingId);
        ExportUtil.exportRecording (f, in);
    }

    protected void exportVisitHeader (Visit visit, PrintWriter out) throws IOException {
        int row = 0;

        // Header values become direct children of the root element. Date, location, time zone and
        // summary are always written; weather, observers and comments only when present. Comments
        // are written whole rather than broken by StringUtil.breakify.
        writeTag (out, "Date", Resources.getInstance ().getDisplayDate (visit.getDate (), visit.getTimeZone ()));
        writeTag (out, "Location", BirdUtil.getShortPath (model, visit.getLocation ()));
        writeTag (out, "TimeZone", visit.getLocation ().getTimeZone ());
        if (visit.getWeather () != null && visit.getWeather ().getDescription () != null) {
            writeTag (out, "Weather", visit.getWeather ().getDescription ());
        }
        if (visit.getObservers () != null) {
            writeTag (out, "Observers", visit.getObservers ());
        }
        if (visit.getComments () != null) {
            writeTag (out, "Comments", visit.getComments ());
        }
        writeTag (out, "Summary", ExportUtil.getVisitSummary (visit));
    }

    protected void exportRecordings (File dir, Visit visit, PrintWriter out, ExportOptions options, ExportListener listener)
            throws AccessException, IOException {
        out.println ("<recordings>");
        // The same localized column list names the per-recording child tags, so it needs at least
        // entries 0 to 7 for exportAnnotation.
        String[] columns = StringUtil.toArray (getString ("ExportUtil.Columns"));
        Recording[] recordings = visit.getRecordings ();
        listener.recordingCount (recordings.length);
        for (int i = 0; i < recordings.length; i++) {
            Recording r = recordings[i];
            exportRecording (dir, visit, recordings[i], columns, out, options, listener);
        }
        out.println ("</recordings>");
    }

    /**
     * Gap recordings write nothing and are not reported to the listener. includeAudio is true for
     * a song recording when song audio is requested, or for a voice recording when notes audio is
     * requested. Annotated recordings without it still get their rows but no audio.
     */
    protected void exportRecording (File dir, Visit visit, Recording rec, String[] columns, PrintWriter out, ExportOptions options, ExportListener listener)
            throws AccessException, IOException {
        if (!rec.isGap ()) {
            Annotation[] annotations = rec.getAnnotations ();
            File recFile = ExportUtil.getRecordingFile (dir, visit, rec);
            boolean includeAudio = (rec.isSong () && options.includeSongAudio ()) || (rec.isVoice () && options.includeNotesAudio ());
            // An unannotated recording gets a single element with empty annotation fields, and
            // only when its audio is included. Otherwise it is skipped and not reported to the
            // listener.
            if (annotations == null || annotations.length == 0) {
                if (includeAudio) {
                    exportAnnotation (recFile, visit, rec, columns, null, out);
                }
                return;
            }
            for (int i = 0; i < annotations.length; i++) {
                // Only the first annotation may copy the audio. For a recording with three
                // annotations and includeAudio true, audio is copied at i = 0 and suppressed at i
                // = 1 and 2. When includeAudio is false, all three run with skipAudio set.
                if (i == 0 && includeAudio) {
                    exportAnnotation (recFile, visit, rec, columns, annotations[i], out);
                } else {
                    skipAudio = true;
                    try {
                        exportAnnotation (recFile, visit, rec, columns, annotations[i], out);
                    } finally {
                        skipAudio = false;
                    }
                }
            }
            listener.recordingExported (recFile.getPath ());
        }
    }

    /**
     * Writes one recording element with tags named by columns 0 to 7 plus a fixed audioFile tag,
     * then copies the audio unless skipAudio is set. A null notation leaves rating, species,
     * quantity and comments empty, and the rating is the plain star count.
     */
    protected void exportAnnotation (File recFile, Visit visit, Recording rec, String columns[], Annotation notation, PrintWriter out) throws AccessException,
    IOException {
        String time = ExportUtil.getDateFormat (visit).format (rec.getStartDate ()) + " "
                + ExportUtil.getTimeFormat (visit).format (rec.getStartDate ());
        String rating = notation == null ? "" : String.valueOf (notation.getStars ());
        String species = notation != null && notation.getSpecies () != null ? notation.getSpecies ().getDescription () : "";
        String quantity = notation != null && notation.getQuantity () != null ? notation.getQuantity () : "";
        String comments = notation != null && notation.getComment () != null ? notation.getComment () : "";
        String type = getType (rec.getNote ());
        String duration = ExportUtil.formatDuration (rec.getDuration ());
        out.println ("<recording>");
        writeTag (out, columns[0], time);
        writeTag (out, columns[1], String.valueOf (rec.getStartDate ().getTime ()));
        writeTag (out, columns[2], rating);
        writeTag (out, columns[3], species);
        writeTag (out, columns[4], quantity);
        writeTag (out, columns[5], comments);
        writeTag (out, columns[6], type);
        writeTag (out, columns[7], duration);
        // The audio file name is written on every row, including rows whose audio was not copied.
        writeTag (out, "audioFile", recFile.getName ());
        out.println ("</recording>");
        if (rec != null && !skipAudio) {
            exportRecording (recFile, rec.getId ());
        }
    }

    /**
     * Each value tag takes one line: open tag, encoded value, close tag, then a line break, e.g.
     * <Date>...</Date>.
     */
    protected void writeTag (PrintWriter out, String tag, String val) throws IOException {
        openTag (out, tag);
        out.print (StringUtil.xmlEncode (val));
        closeTag (out, tag);
        out.println ("");
    }

    protected void openTag (PrintWriter out, String tag) throws IOException {
        out.print ("<" + tag + ">");
    }

    protected void closeTag (PrintWriter out, String tag) throws IOException {
        out.print ("</" + tag + ">");
    }

    private final String getString (String key) {
        return Resources.getInstance ().getString (key);
    }

    /**
     * Picks a localized type label by the note's runtime class; a null note or any other type
     * yields an empty string.
     */
    private final String getType (Note n) {
        if (n instanceof VoiceNote) {
            return getString ("ExportUtil.Note");
        } else if (n instanceof SongNote) {
            return getString ("ExportUtil.Song");
        } else if (n instanceof TextNote) {
            return getString ("ExportUtil.Info");
        }
        return "";
    }
}
