/*
 * Writes one species' HTML page across visits, marking visits and annotations with HTML comments
 * that begin with a fixed identifier so the sections can be found in the output. It builds on
 * HtmlExportImpl and calls the superclass to write the recordings table. The species-level
 * startExport must run first: it stores the species id that exportAnnotation uses to skip other
 * species' rows. Each startExport(visit) stores the visit id that endRecordingsExport writes into
 * the end-visit marker. The page head carries the species' metadata from BWPiSpeciesHelper and
 * BWPiAssetFactory inside a comment.
 */
package com.welmelix.quabevik.util.bwpi;

import com.welmelix.quabevik.Resources;
import com.welmelix.quabevik.data.DataAccessBridge;
import com.welmelix.quabevik.data.ExportOptions;
import com.welmelix.quabevik.data.export.ExportImpl;
import com.welmelix.quabevik.data.export.ExportManager;
import com.welmelix.quabevik.data.export.HtmlExportImpl;
import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.Visit;
import com.welmelix.quabevik.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * An implementation of HtmlExportImpl that includes comment tags that identify what species are included and the
 * visitId's that each annotations comes from.  It also adds any BWPi metadata.
 */
public class BWPiSpeciesHtmlExportImpl extends HtmlExportImpl implements ExportImpl {

  /**
   * Written right after "<!-- " and directly before each tag, with no space between them.
   */
  public static final String RBIRD_COMMENT_IDENTIFIER = "RBIRDDESIGNEDBYANDFORBIRDWATCHERSDRIBR"; // not translatable

  /**
   * Tags ending in "=" or "ID=" are followed by a value; the others are written with id -1, which
   * prints no value.
   */
  public static final String RBIRD_TAG_STARTVISITS = "STARTVISITS=";
  public static final String RBIRD_TAG_ENDVISITS = "ENDVISITS";
  public static final String RBIRD_TAG_STARTVISIT = "STARTVISIT ID=";
  public static final String RBIRD_TAG_ENDVISIT = "ENDVISIT ID=";
  public static final String RBIRD_TAG_STARTANNOTATIONS = "STARTANNOTATIONS";
  public static final String RBIRD_TAG_ENDANNOTATIONS = "ENDANNOTATIONS";
  public static final String RBIRD_TAG_STARTANNOTATION = "STARTANNOTATION ID=";
  public static final String RBIRD_TAG_ENDANNOTATION = "ENDANNOTATION ID=";

  /**
   * Annotations whose species id differs from this one are not written.
   */
  protected long speciesId;
  /**
   * Java serialization skips this field.
   */
  protected transient long currentVisitId;

  public BWPiSpeciesHtmlExportImpl() {

    super();
  }

  public String getFilePrefix() {
    return getString("Plugins.BWPi.QuabevikSource");
  }

  public String[] getColumns() {

    return StringUtil.toArray(getString("Plugins.BWPiExportVisit.Columns"));
  }

  public void startExport(Species species, Visit[] visits) throws IOException {

    out.println("<html>");
    out.println("<head>");
    out.println("<style type='text/css'><!-- body { font-family: arial; font-size: 10pt; } .headerlabel { font-family: arial; font-size: 10pt; font-weight: bold; color: #006600; } .headertext { font-family: arial; font-size: 10pt; color: #006600; } .recordingsheader { font-family: arial; font-size: 10pt; font-weight: bold; text-align: center; background: #dddddd; } .annotation {font-family: arial; font-size: 10pt; color: #666666; } .right { font-family: arial; font-size: 10pt; text-align: right; color: #666666; } .left { font-family: arial; font-size: 10pt; text-align: left; color: #666666; } --></style>");

    // Metadata goes in the head, before the body opens.
    printRDF(species);

    out.println("</head>");
    out.println("<body>");
    out.println("<table width=550>");
    out.println("<tr><td width=100%>");

    printTitle(species);

    out.println("</td></tr>");
    // This cell and the table are left open here and closed in endExport.
    out.println("<tr><td width=100%>");

    // write the visit ids into a comment
    printVisitList(visits);

    // need to keep the species id for annotations
    speciesId = species.getId();
  }

  public void startExport(Visit visit) throws IOException {

    // The marker comes before the separator, so the separator falls inside the visit's marked
    // section.
    printControl(RBIRD_TAG_STARTVISIT, visit.getId());

    // write a separator between the visits
    out.println("<br><br><hr>");

    currentVisitId = visit.getId();
  }

  public void startRecordingsExport(Visit visit, Recording[] recordings, String[] columnHeaders) throws IOException {

    printControl(RBIRD_TAG_STARTANNOTATIONS, -1);

    super.startRecordingsExport(visit, recordings, columnHeaders);
  }

  public void endRecordingsExport() throws IOException {

    // The annotations marker is written, then the superclass ends the table, then the visit is
    // closed with the id stored by the last startExport(visit).
    printControl(RBIRD_TAG_ENDANNOTATIONS, -1);

    super.endRecordingsExport();

    printControl(RBIRD_TAG_ENDVISIT, currentVisitId);
  }

  public void endExport() throws IOException {

    // Written before the cell and table opened in the species-level startExport are closed.
    printControl(RBIRD_TAG_ENDVISITS, -1);

    out.println("</td></tr></table>");
    super.endExport();
  }

  public void exportAnnotation(long recordingId, long annotationId, int rowNum,
                               String displayTime,
                               long rawTime,
                               int rating,
                               long speciesId, String speciesName, String quantity,
                               String comments,
                               String type,
                               String duration,
                               String audioFileName) throws IOException {

    if (speciesId == this.speciesId) {

      // Each kept row is wrapped by start and end markers that carry the annotation id.
      printControl(RBIRD_TAG_STARTANNOTATION, annotationId);

      out.println("  <tr class='annotation'>");
      exportCell(displayTime, 2);
      exportCell(type);
      exportCell(speciesName);
      exportCell(quantity);
      exportCell(comments, 1);
      exportCell(duration, 2);

      out.println("  </tr>");

      printControl(RBIRD_TAG_ENDANNOTATION, annotationId);
    }
  }

  protected void printTitle(Species s) {

    String des = getString("Plugins.BWPi.ExportAnnotations.Html.Titles");
    Object[] args = new Object[1];
    args[0] = s.getDescription();
    // The species description fills argument {0} of the title template.
    String msg = MessageFormat.format(des, args);

    out.println("<center><b>" + msg + "</b></center>");
  }

  protected void printRDF(Species species) {

    out.println("<!--");
    out.println("<XML>");

    // If building the metadata fails, the error is logged and the empty XML block is still
    // written, so the comment stays closed.
    try {

      BWPiAsset asset = BWPiSpeciesHelper.getInstance().buildHtmlAsset(species);
      out.println(BWPiAssetFactory.getInstance().getMetaDataAsString(asset));
    }
    catch (Exception e) {

      Resources.logStackTrace(e);
    }

    out.println("</XML>");
    out.println("-->");
  }

  /**
   * Visit ids 4, 7 and 9 give "<!-- " + identifier + "STARTVISITS={4,7,9} -->"; an empty array
   * gives "{}".
   */
  protected void printVisitList(Visit[] visits) {

    out.print("<!-- ");
    out.print(RBIRD_COMMENT_IDENTIFIER);
    out.print(RBIRD_TAG_STARTVISITS);

    out.print("{");

    if (visits.length > 0) {

      out.print(visits[0].getId());

      for (int i = 1; i < visits.length; i++) {

        out.print("," + visits[i].getId());
      }
    }

    out.println("} -->");
  }

  /**
   * Tag "STARTVISIT ID=" with id 12 gives "<!-- " + identifier + "STARTVISIT ID=12 -->"; -1 marks
   * "no id", so a real id of -1 would not be printed.
   */
  private final void printControl(String tag, long id) {

    out.print("<!-- ");
    out.print(RBIRD_COMMENT_IDENTIFIER);
    out.print(tag);
    if (id != -1) out.print(id);
    out.println(" -->");
  }

  private final String getString(String key) {

    return Resources.getInstance().getString(key);
  }

  public static final void main(String[] args) {

    try {

      // args[0] is the output file and args[1] is the species id.
      DataAccessBridge dab = new DataAccessBridge(null, false);
      Species species = dab.getSpecies(Long.parseLong(args[1]));

      ExportManager em = new ExportManager();
      BWPiSpeciesHtmlExportImpl bse = new BWPiSpeciesHtmlExportImpl();
      new ExportOptions() {

        public boolean includeSongAudio() {

          return false;
        }

        public boolean includeNotesAudio() {

          return false;
        }
      };

      // The manager is given the data bridge and this exporter before the export runs.
      em.init(dab, bse);

      em.exportSpeciesVisits(new File(args[0]), species, null);
    }
    catch (Exception e) {

      e.printStackTrace();
    }
  }
}
