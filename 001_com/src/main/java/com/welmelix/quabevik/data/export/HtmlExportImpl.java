/*
 * Writes an export as one HTML page. The visit details go into a header table, and the recordings
 * go into a second table with one row per annotation, styled by the embedded STYLE sheet. Text
 * values pass through escape before output. The PrintWriter built in init is the only output path,
 * and endExport closes it. The hasSpecies flag lets a species export write the page opening once,
 * in startExport(Species, Visit[]), so the per-visit startExport calls add nothing.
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

/*
 * Export to HTML format.
 *
 */
public class HtmlExportImpl implements ExportImpl
{
    /**
     * Built by init; every write method needs init to have run first.
     */
    protected PrintWriter out;
    /**
     * Set only by the species startExport; while it is true, startExport(Visit) writes no page
     * opening.
     */
    protected boolean     hasSpecies = false;

    /**
     * Constructor
     */
    public HtmlExportImpl()
    {
    }

    /**
     * Get the file extension.
     */
    public String getFileExtension()
    {
        return "html";
    }

    /**
     * Get the file prefix for unique file types.
     */
    public String getFilePrefix()
    {
        // A null prefix makes ExportManager use the bare name with no prefix part.
        return null;
    }

    /**
     * Get the column headers.
     */
    public String[] getColumns()
    {
        return StringUtil.toArray(getString("ExportUtil.Columns"));
    }
    
    /**
     * Initialize
     */
    public void init(OutputStream out)
    {
        // A PrintWriter built on a raw stream buffers its output, so nothing is guaranteed to
        // reach the file until endExport flushes it.
        this.out = new PrintWriter(out);    
    }
    
    /**
     * Start export
     */
    public void startExport(Species species, Visit visits[]) throws IOException
    {
        out.println("<html>");
        out.println(HEADER);
        out.println("<body>");
        out.println("<center><b>" + escape(species.getDescription()) + "</b></center>");
        hasSpecies = true;
    }

    /**
     * Start export
     */
    public void startExport(Visit visit) throws IOException
    {
        // In a species export the page is already open, so each visit adds only its tables.
        if(!hasSpecies)
        {
            out.println("<html>");
            out.println(HEADER);
            out.println("<body>");
        }
    }

    /**
     * End export
     */
    public void endExport() throws IOException
    {
        out.println("</body>");
        out.println("</html>");
        out.flush();
        // Closing the PrintWriter also closes the stream given to init, so no write can follow
        // endExport.
        out.close();
    }

    /**
     * Start exporting that visit.
     */
    public void startVisitInfoExport(Visit visit) throws IOException
    {
        out.println("<table class='visitheader'>");
    }

    /**
     * End exporting that visit.
     */
    public void endVisitInfoExport(Visit visit) throws IOException
    {
        out.println("</table>");
        out.println("<br>");
    }

    /**
     * Export the visit info
     */
    public void exportVisitInfo(long visitId,
            String displayDate,
            long locationId,
            String locationPath,
            String weather,
            String observers,
            String comments, RecordingsSummary summary) throws IOException
    {
        // The date and location rows are always written; the remaining rows appear only for
        // non-null values.
        writeHeaderRow(getString("ExportUtil.Date"), displayDate);
        writeHeaderRow(getString("ExportUtil.Location"), locationPath);
        if(weather != null)
            writeHeaderRow(getString("ExportUtil.Weather"), weather);
        if(observers != null)
            writeHeaderRow(getString("ExportUtil.Observers"), observers);
        if(comments != null)
            writeHeaderRow(getString("ExportUtil.Comments"), comments);
    }

    /**
     * Write header row
     */
    protected void writeHeaderRow(String label, String value)
    {
        out.println("  <tr class='headerrow'>");
        out.println("   <td class='headerlabel' valign='top'>" + label + "</td>");
        // A null value prints as the text null, because escape returns null and string
        // concatenation renders it that way.
        out.println("   <td class='headertext' valign='top'>" + escape(value) + "</td>");
        out.println("  </tr>");
    }

    /**
     * Start export of the recordings.
     */
    public void startRecordingsExport(Visit visit, Recording recordings[], String columnHeaders[]) throws IOException
    {
        out.println("<table class='recordings'>");
        // The header row is written before any annotation row, so column order must match the
        // cells in exportAnnotation.
        writeColumnHeaders(columnHeaders);
    }

    /**
     * End export of the recordings.
     */
    public void endRecordingsExport() throws IOException
    {
        out.println("</table>");
    }

    /**
     * Export the column headers.
     */
    protected void writeColumnHeaders(String columns[]) throws IOException
    {
        out.println("  <tr class='recordingsheader'>");
        for(int i=0;i<columns.length;i++)
        {
            out.println("    <td>"+columns[i]+"</td>");
        }
        out.println("  </tr>");
    }

    /**
     * Export the annotations. 
     */
    public void exportAnnotation(long recordingId,
            long annotationId,
            int  rowNum,
            String displayTime,
            long rawTime,
            int rating,
            long speciesId,
            String speciesName,
            String      quantity,
            String      comments,
            String      type,
            String      duration,
            String      audioFileName) throws IOException
    {
        out.println("  <tr class='annotation'>");
        
        // Add the data
        exportCell(displayTime, 2);
        // The codes are 2 for right-aligned, 1 for wrapped and none for left-aligned.
        exportCell(String.valueOf(rawTime), 2);
        exportCell(String.valueOf(rating), 2);
        exportCell(speciesName);
        exportCell(quantity);
        exportCell(comments, 1);
        exportCell(type);
        exportCell(duration, 2);

        // Add the hyperlink
        if(audioFileName != null)
            exportHyperlink(audioFileName);

        // End the row
        out.println("  </tr>");
    }

    /**
     * Export the cell entry.
     */
    protected void exportCell(String val)
    {
        exportCell(val, 0);
    }

    /**
     * Export the cell entry.
     */
    protected void exportCell(String val, int instructions)
    {
        out.print("    <td class=");
        // Any value other than 1 or 2, including the 0 passed by the one-argument overload, gives
        // the left-aligned, unwrapped style.
        if(instructions == 1)
            out.print("'wrapped'");
        else if(instructions == 2)
            out.print("'right' valign='top' nowrap");
        else
            out.print("'left' valign='top' nowrap");

        out.println(">" + escape(val) + "</td>");
    }

    /**
     * Export a hyperlink cell.
     */
    protected void exportHyperlink(String val)
    {
        // Because escape turns ' into &#39;, an apostrophe in the name does not end the
        // single-quoted href early. The link is relative, so it resolves to the audio file beside
        // the page.
        out.println("   <td class='hyperlink' valign='top'><a href='"+escape(val)+"'>"+escape(val)+"</a></td>");
    }

    /**
     * Encode text for output in HTML content and attribute values.
     */
    private static String escape(String s)
    {
        // Null passes through as null. Otherwise, for example, a<b & 'c' becomes a&lt;b &amp;
        // &#39;c&#39;.
        if(s == null)
            return null;
        StringBuilder b = new StringBuilder(s.length());
        for(int i=0;i<s.length();i++)
        {
            char c = s.charAt(i);
            switch(c)
            {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    private final String getString(String key) { return Resources.getInstance().getString(key); }

    // Style attributes
    public final String STYLE = "<style type='text/css'>" + 
       "<!--" +
       " body { font-family: arial; font-size: 10pt; }" +

       " .headerlabel { font-family: arial; font-size: 10pt; font-weight: bold; color: #006600; }" +
       " .headertext { font-family: arial; font-size: 10pt; color: #006600; }" +
       " .recordingsheader { font-family: arial; font-size: 10pt; font-weight: bold; text-align: center; background: #dddddd; }" +
       " .annotation {font-family: arial; font-size: 10pt; color: #666666; }" +
       " .right { font-family: arial; font-size: 10pt; text-align: right; color: #666666; }" +
       " .left { font-family: arial; font-size: 10pt; text-align: left; color: #666666; }" +
       " -->" +
       "</style>";

    /**
     * HEADER must stay declared after STYLE: instance initializers run in declaration order, and a
     * forward reference by simple name would not compile.
     */
    public final String HEADER = "<head>" + STYLE + "</head>";
}
