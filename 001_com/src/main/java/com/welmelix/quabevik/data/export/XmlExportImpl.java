/*
 * Writes a visit export as indented XML through start, export and end callbacks that a driver
 * calls in order. An optional startExport with a species opens an outer Species element.
 * startExport with a visit then opens Visit, followed by the VisitInfo block and a Recordings
 * block, whose column captions become the child tag names of each Recording. Finally, endExport
 * closes the open elements and the stream. The level field holds the nesting depth shared by every
 * openTag and closeTag. hasSpeciesTag decides where the namespace goes and how many elements
 * endExport closes.
 */
package com.welmelix.quabevik.data.export;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.RecordingsSummary;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class XmlExportImpl implements ExportImpl {
    protected PrintWriter out;
    /**
     * Tag names for each Recording's children, set only by startRecordingsExport; exportAnnotation
     * reads entries 0 to 8, so it must not run before that call.
     */
    protected String[]    columns;
    /**
     * Current element depth, raised by every openTag and lowered by every closeTag, and used to
     * indent line-broken tags.
     */
    protected int         level;
    protected boolean     hasSpeciesTag = false;

    public String getFileExtension () {
        return "xml";
    }
    
    public String getFilePrefix () {
        return null;
    }

    public String[] getColumns () {
        return StringUtil.toArray (getString ("ExportUtil.Columns"));
    }

    public void init (OutputStream out) {
        // All later writes go through this PrintWriter; endExport flushes and closes it, which
        // also closes the wrapped stream.
        this.out = new PrintWriter (out);
    }

    public void startExport (Species species, Visit[] visits) throws IOException {
        openTag ("Species", "id=\"" + species.getId () + "\" xmlns=\"http://songlog.example/schema/visit\"", false);
        hasSpeciesTag = true;
    }

    public void startExport (Visit visit) throws IOException {
        // The namespace goes on the outermost element: on Visit when no Species element was
        // opened, otherwise on Species, with Visit nested on its own indented line.
        if (!hasSpeciesTag) {
            openTag ("Visit", "id=\"" + visit.getId () + "\" xmlns=\"http://songlog.example/schema/visit\"", false);
        } else {
            openTag ("Visit", "id=\"" + visit.getId () + "\"", true);
        }
    }

    public void endExport () throws IOException {
        // endExport closes exactly one Visit, plus Species when startExport with a species ran
        // first.
        if (hasSpeciesTag) {
            closeTag ("Visit", true);
            closeTag ("Species", true);
        } else {
            closeTag ("Visit", true);
        }
        out.flush ();
        out.close ();
    }

    public void startVisitInfoExport (Visit visit) throws IOException {
        openTag ("VisitInfo", true);
    }

    public void endVisitInfoExport (Visit visit) throws IOException {
        closeTag ("VisitInfo", true);
    }

    public void exportVisitInfo (long visitId, String displayDate, long locationId, String locationPath, String weather, String observers, String comments,
            RecordingsSummary summary) throws IOException {
        writeTag ("date", displayDate);
        writeTag ("location", locationId, locationPath);
        if (weather != null) {
            writeTag ("weather", weather);
        }
        if (observers != null) {
            writeTag ("observers", observers);
        }
        if (comments != null) {
            writeTag ("comments", comments);
        }
        writeTag ("summary", ExportUtil.toString (summary));
    }

    public void startRecordingsExport (Visit visit, Recording[] recordings, String[] columnHeaders) throws IOException {
        this.columns = columnHeaders;
        openTag ("Recordings", true);
    }

    public void endRecordingsExport () throws IOException {
        closeTag ("Recordings", true);
    }

    /**
     * Writes one Recording element per call, with the recording and annotation ids as attributes.
     * The rating is written as its plain number, and the audio file tag is left out when the name
     * is null.
     */
    public void exportAnnotation (long recordingId, long annotationId, int rowNum, String displayTime, long rawTime, int rating, long speciesId, String speciesName,
            String quantity, String comments, String type, String duration, String audioFileName) throws IOException {
        openTag ("Recording", "recId=\"" + recordingId + "\" notId=\"" + annotationId + "\"", true);
        writeTag (columns[0], displayTime);
        writeTag (columns[1], String.valueOf (rawTime));
        writeTag (columns[2], String.valueOf (rating));
        // The species id becomes an id attribute only when it is zero or more, as openTag decides.
        writeTag (columns[3], speciesId, speciesName);
        writeTag (columns[4], quantity);
        writeTag (columns[5], comments);
        writeTag (columns[6], type);
        writeTag (columns[7], duration);
        if (audioFileName != null) {
            writeTag (columns[8], audioFileName);
        }
        closeTag ("Recording", true);
    }

    /**
     * Value tags open on a new line at the current depth but close without a break, so the encoded
     * value and the closing tag stay on the opening tag's line, e.g. <date>value</date>.
     */
    protected void writeTag (String tag, String atts, String val) throws IOException {
        openTag (tag, atts, true);
        out.print (StringUtil.xmlEncode (val));
        closeTag (tag);
    }
    
    protected void writeTag (String tag, long id, String val) throws IOException {
        openTag (tag, id, true);
        out.print (StringUtil.xmlEncode (val));
        closeTag (tag);
    }

    protected void writeTag (String tag, String val) throws IOException {
        openTag (tag, true);
        out.print (StringUtil.xmlEncode (val));
        closeTag (tag);
    }

    protected void openTag (String tag) throws IOException {
        openTag (tag, -1L, false);
    }

    protected void openTag (String tag, boolean breakln) throws IOException {
        openTag (tag, -1L, breakln);
    }

    protected void openTag (String tag, long id, boolean breakln) throws IOException {
        // A negative id means no attribute; -1 is what the id-less overloads pass.
        openTag (tag, id >= 0 ? ("id=\"" + id + "\"") : null, breakln);
    }

    protected void openTag (String tag, String atts, boolean breakln) throws IOException {
        // Depth is raised before indenting, so a tag at level n gets n-1 three-space steps: the
        // outermost element starts at column 0 and a child one level down at 3 spaces.
        level++;
        if (breakln) {
            out.println ("");
            for (int i = 1; i < level; i++) {
                out.print ("   ");
            }
        }
        out.print ("<" + tag);
        if (atts != null) {
            out.print (" " + atts);
        }
        out.print (">");
    }

    protected void closeTag (String tag) throws IOException {
        closeTag (tag, false);
    }

    protected void closeTag (String tag, boolean breakln) throws IOException {
        // Depth is lowered before indenting, so a closing tag lines up with its opening tag: an
        // element opened at level 2 with 3 spaces closes at level 1, also with 3 spaces.
        level--;
        if (breakln) {
            out.println ("");
            for (int i = 0; i < level; i++) {
                out.print ("   ");
            }
        }
        out.print ("</" + tag + ">");
    }

    private final String getString (String key) {
        return Resources.getInstance ().getString (key);
    }
}
