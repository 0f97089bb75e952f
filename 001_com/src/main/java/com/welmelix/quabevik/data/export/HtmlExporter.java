/*
 * Writes one visit to an HTML page in the export directory and copies each recording's audio next
 * to the rows that describe it. exportVisit drives the run: it opens the page, writes a header
 * table of visit details, then a recordings table, and closes the page before giving the file path
 * to the listener. exportRecordings hands each recording to exportRecording. That method emits one
 * row per annotation, or a single row for an unannotated recording or a gap, and returns how many
 * rows it wrote. init must supply the model and data access before any export, since both are read
 * during it, and release clears them.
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

public class HtmlExporter implements Exporter {
    protected DataModel          model;
    protected DataAccess         access;
    protected DateFormat         durationFormat;

    /**
     * Limit passed to StringUtil.breakify for the visit comments in the header table;
     * CELL_COMMENTS_SIZE does the same for annotation comments in the recordings table.
     */
    protected final static int   HEADER_COMMENTS_SIZE = 70;
    protected final static int   CELL_COMMENTS_SIZE   = 40;
    /**
     * Cell formatting codes read by exportCell: WRAP selects the 'wrapped' class, ALIGN_RIGHT the
     * 'right' class, and any other value, NUMERIC included, falls through to 'left'.
     */
    protected final static int   WRAP                 = 1;
    protected final static int   ALIGN_RIGHT          = 2;
    protected final static int   NUMERIC              = 3;

    public HtmlExporter () {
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

        // The visit is loaded from the model set in init, and ExportUtil derives the output file
        // from the export directory, the "html" extension and the visit.
        Visit visit = model.getVisit (visitId);
        File exportFile = ExportUtil.getExportFile (exportDir, "html", visit);
        PrintWriter out = new PrintWriter (new FileWriter (exportFile));
        initPage (out);
        exportVisitHeader (visit, out);
        exportRecordings (exportDir, visit, out, options, listener);
        closePage (out);
        // The writer is flushed and closed before exportComplete, so the listener gets the path
        // only once the page has been written out.
        out.flush ();
        out.close ();

        listener.exportComplete (exportFile.getPath ());
    }

    protected void initPage (PrintWriter out) {
        out.println ("<html>");
        out.println ("<body>");
    }

    protected void closePage (PrintWriter out) {
        out.println ("</body>");
        out.println ("</html>");
    }

    public void exportRecording (File f, long recordingId) throws AccessException, IOException {
        InputStream in = access.getInputStream (recordingId);
        ExportUtil.exportRecording (f, in);
    }

    protected void exportVisitHeader (Visit visit, PrintWriter out) throws IOException {
        out.println ("<table class='visitheader'>");
        int row = 0;

        // Date, location, time zone and summary rows are always written, in that order around the
        // optional weather, observers and comments rows.
        writeHeaderRow (out, row++, getString ("ExportUtil.Date"), Resources.getInstance ().getDisplayDate (visit.getDate (),
                visit.getTimeZone ()));
        writeHeaderRow (out, row++, getString ("ExportUtil.Location"), BirdUtil.getShortPath (model, visit.getLocation ()));
        writeHeaderRow (out, row++, getString ("ExportUtil.TimeZone"), visit.getLocation ().getTimeZone ());
        // The weather row needs both the weather object and its description to be non-null;
        // otherwise it is omitted.
        if (visit.getWeather () != null && visit.getWeather ().getDescription () != null) {
            writeHeaderRow (out, row++, getString ("ExportUtil.Weather"), visit.getWeather ().getDescription ());
        }
        if (visit.getObservers () != null) {
            writeHeaderRow (out, row++, getString ("ExportUtil.Observers"), visit.getObservers ());
        }
        if (visit.getComments () != null) {
            writeHeaderRow (out, row++, getString ("ExportUtil.Comments"), StringUtil.breakify (visit.getComments (), HEADER_COMMENTS_SIZE));
        }
        writeHeaderRow (out, row++, getString ("ExportUtil.Summary"), ExportUtil.getVisitSummary (visit));
        out.println ("</table>");
        out.println ("");
    }

    /**
     * Each call emits one two-cell table row with the label first and the value second; the index
     * r does not appear in the markup.
     */
    protected void writeHeaderRow (PrintWriter out, int r, String label, String value) {
        out.println ("  <tr class='headerrow'>");
        out.println ("   <td class='headerlabel'>" + label + "</td>");
        out.println ("   <td class='headertext'>" + value + "</td>");
        out.println ("  </tr>");
    }

    protected void exportRecordings (File dir, Visit visit, PrintWriter out, ExportOptions options, ExportListener listener)
            throws AccessException, IOException {
        out.println ("<table class='recordings'>");
        // The column captions come from a single localized resource string split by
        // StringUtil.toArray, so the header row has one cell per resulting entry.
        String[] columns = StringUtil.toArray (getString ("ExportUtil.Columns"));
        writeColumnHeaders (out, columns);
        Recording[] recordings = visit.getRecordings ();
        // The listener learns the recording count before any recording is processed, so progress
        // can be measured against it.
        listener.recordingCount (recordings.length);
        // rowNum is a running, 1-based row position that advances by exportRecording's return
        // value. A gap or an unannotated recording adds 1, and an annotated one adds its
        // annotation count. For a gap, then a recording with three annotations, then one with
        // none, it goes 1, 2, 5, 6.
        int rowNum = 1;
        for (int i = 0; i < recordings.length; i++) {
            Recording r = recordings[i];
            rowNum += exportRecording (dir, visit, recordings[i], rowNum, out, options, listener);
        }
        out.println ("</table>");
    }

    protected void writeColumnHeaders (PrintWriter out, String columns[]) throws IOException {
        out.println ("  <tr class='recordingsheader'>");

        for (int i = 0; i < columns.length; i++) {
            out.println ("    <td>" + columns[i] + "</td>");
        }
        out.println ("  </tr>");
    }

    /**
     * Returns the number of table rows written for rec. For a non-gap recording, ExportUtil
     * supplies the audio file, and each annotation becomes its own row. The rowNum increment
     * inside the loop changes only this method's copy; the caller advances by the returned value.
     * A gap writes a single spanning row and reports a null path to the listener.
     */
    protected int exportRecording (File dir, Visit visit, Recording rec, int rowNum, PrintWriter out, ExportOptions options,
            ExportListener listener) throws AccessException, IOException {
        if (!rec.isGap ()) {
            Annotation[] annotations = rec.getAnnotations ();
            File recFile = ExportUtil.getRecordingFile (dir, visit, rec);
            // With no annotations a single row is still written, with the annotation-dependent
            // cells left empty.
            if (annotations == null || annotations.length == 0) {
                exportAnnotation (recFile, visit, rec, null, true, out);
                return 1;
            } else {
                for (int i = 0; i < annotations.length; i++) {
                    // Every row is exported with first set to true, so exportAnnotation copies the
                    // audio once for each annotation row.
                    exportAnnotation (recFile, visit, rec, annotations[i], true, out);
                    rowNum++;
                }
                listener.recordingExported (recFile.getPath ());
                return annotations.length;
            }
        } else {
            exportGap (rec, out, rowNum);
            listener.recordingExported (null);
            return 1;
        }
    }

    /**
     * The gap row holds only the localized gap label in one spanning cell.
     */
    protected void exportGap (Recording rec, PrintWriter out, int rowNum) {
        out.println ("  <tr class='recordinggap'>");
        out.println ("    <td colspan=8>" + getString ("ExportUtil.RecordingGap") + "</td>");
        out.println ("  </tr>");
    }

    /**
     * Builds the nine cells of one recordings row, then copies the audio when first is true. A
     * null notation leaves rating, species, quantity and comments empty, and a missing species,
     * quantity or comment also becomes an empty string.
     */
    protected void exportAnnotation (File recFile, Visit visit, Recording rec, Annotation notation, boolean first, PrintWriter out) throws AccessException,
    IOException {
        // The displayed time applies the visit's date format and then its time format to the
        // recording start, joined by a single space.
        String time = ExportUtil.getDateFormat (visit).format (rec.getStartDate ()) + " "
                + ExportUtil.getTimeFormat (visit).format (rec.getStartDate ());
        String rating = notation == null ? "" : ExportUtil.toStars (notation.getStars ());
        String species = notation != null && notation.getSpecies () != null ? notation.getSpecies ().getDescription () : "";
        String quantity = notation != null && notation.getQuantity () != null ? notation.getQuantity () : "";
        String comments = notation != null && notation.getComment () != null ? notation.getComment () : "";
        String type = getType (rec.getNote ());
        String duration = ExportUtil.formatDuration (rec.getDuration ());
        out.println ("  <tr class='recordinggap'>");
        exportCell (out, 0, time, ALIGN_RIGHT);
        // The second cell carries the start date's raw getTime() value, right-aligned beside its
        // formatted form.
        exportCell (out, 1, String.valueOf (rec.getStartDate ().getTime ()), ALIGN_RIGHT);
        exportCell (out, 2, rating);
        exportCell (out, 3, species);
        exportCell (out, 4, quantity);
        exportCell (out, 5, StringUtil.breakify (comments, CELL_COMMENTS_SIZE), WRAP);
        exportCell (out, 6, type);
        exportCell (out, 7, duration, ALIGN_RIGHT);
        // The last cell links to the audio by bare file name, so the href is resolved relative to
        // the page's location.
        exportHyperlink (out, 8, recFile.getName ());
        out.println ("  </tr>");
        // Audio is read through DataAccess and written to recFile after the row is printed, so a
        // failure there propagates out of the export after this row has already been written.
        if (first) {
            exportRecording (recFile, rec.getId ());
        }
    }

    /**
     * Passes 0 as instructions, which exportCell renders with the 'left' class.
     */
    protected void exportCell (PrintWriter out, int pos, String val) {
        exportCell (out, pos, val, 0);
    }

    /**
     * Only instructions affects the output; pos does not appear in the markup.
     */
    protected void exportCell (PrintWriter out, int pos, String val, int instructions) {
        out.print ("    <td class=");
        if (instructions == WRAP) {
            out.print ("'wrapped'");
        } else if (instructions == ALIGN_RIGHT) {
            out.print ("'right'");
        } else {
            out.print ("'left'");
        }
        out.println (">" + val + "</td>");
    }

    protected void exportHyperlink (PrintWriter out, int pos, String val) {
        out.println ("   <td class='hyperlink'><a href='" + val + "'>" + val + "</a></td>");
    }

    private final String getString (String key) {
        return Resources.getInstance ().getString (key);
    }

    /**
     * Maps the recording's note to a localized type label by its runtime class. A null note or any
     * other note type yields an empty string, since instanceof is false for null.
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
