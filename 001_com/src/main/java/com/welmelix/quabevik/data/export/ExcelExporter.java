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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;

/**
 * Exports a visit to an Excel (.xls) file
 */
public class ExcelExporter implements Exporter {

  protected DataModel model;
  protected DataAccess access;

  protected DateFormat durationFormat = new SimpleDateFormat("k:mm:ss");

  //Styles including cell styles and fonts
  protected HSSFCellStyle headerLabelStyle;       //header labels: Summary:, Comments:, etc
  protected HSSFCellStyle headerTextStyle;       //header text:   4 observers observed ...
  protected HSSFCellStyle wrapTextStyle;         //just wrap text
  protected HSSFCellStyle columnHeaderStyle;     //column headers:  Song Info Date Stars Species Quantity ..
  protected HSSFCellStyle gapStyle;              //non-recording gaps  Gap 7:05 16:45
  protected HSSFCellStyle hyperlinkStyle;        //hyperlink to recording
  protected HSSFCellStyle rightTextStyle;        //right aligned text
  protected HSSFCellStyle numericStyle;          //numeric, n.n

  //Dimensions
  protected static final int HEADER_COMMENTS_SIZE = 70;
  protected static final int CELL_COMMENTS_SIZE = 40;

  //Types of cell formatting
  protected static final int WRAP = 1;
  protected static final int ALIGN_RIGHT = 2;
  protected static final int NUMERIC = 3;

  /***
   * Initialize exporter
   * @param model
   * @param access
   * @param impl
   */
  public void init(DataModel model, DataAccess access, ExportImpl impl) {
    this.model = model;
    this.access = access;
  }

  /**
   * Release resources
   */
  public void release() {
    // After release, init must be called again before exporting, since every export path uses
    // model or access.
    model = null;
    access = null;
  }

  /***
   * Export visit
   * @param exportDir directory to export to
   * @param visitId id of visit to export
   * @param options export options
   * @param listener progress bar
   * @throws AccessException if a data access error occurs
   * @throws java.io.IOException if an io error occurs
   */
  public void exportVisit(File exportDir, long visitId, ExportOptions options, ExportListener listener) throws AccessException, IOException {
    Resources.log("Exporting visit " + visitId + " to " + exportDir +  " ...");
    Resources.log("Export Options:  " + "includeSongAudio=" + options.includeSongAudio() + " includeNotesAudio=" + options.includeNotesAudio());

    // mkdirs' result is not checked; if the directory still does not exist, the FileOutputStream
    // below fails with an IOException.
    exportDir.mkdirs();
    listener.exportStarted();

    Visit visit = model.getVisit(visitId);

    //generate Excel
    HSSFWorkbook wb = new HSSFWorkbook();
    // Styles must exist before any cell is written, and they belong to this workbook only, so they
    // are rebuilt for every export.
    initStyles(wb);

    //header
    exportVisitHeader(visit, wb);

    //recordings
    exportRecordings(exportDir, visit, wb, options, listener);

    // The workbook is only written to disk after both sheets are filled, so a failure part way
    // through leaves no .xls file.
    File exportFile = ExportUtil.getExportFile(exportDir, "xls", visit);
    FileOutputStream out = new FileOutputStream(exportFile);
    wb.write(out);
    out.flush();
    out.close();

    listener.exportComplete(exportFile.getPath());
  }


  /**
   * Initialize styles used in workbook
   */
  protected void initStyles(HSSFWorkbook wb) {

    //Label styles (hdr labels, col headers)
    headerLabelStyle = wb.createCellStyle();
    headerLabelStyle.setFont(getFont(wb, HSSFFont.BOLDWEIGHT_BOLD));
    headerLabelStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);

    headerTextStyle = wb.createCellStyle();
    headerTextStyle.setFont(getFont(wb, HSSFFont.BOLDWEIGHT_NORMAL));
    headerTextStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
    headerTextStyle.setWrapText(true);

    wrapTextStyle = wb.createCellStyle();
    wrapTextStyle.setFont(getFont(wb, HSSFFont.BOLDWEIGHT_NORMAL));
    wrapTextStyle.setWrapText(true);

    rightTextStyle = wb.createCellStyle();
    rightTextStyle.setFont(getFont(wb, HSSFFont.BOLDWEIGHT_NORMAL));
    rightTextStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);

    numericStyle = wb.createCellStyle();
    numericStyle.setFont(getFont(wb, HSSFFont.BOLDWEIGHT_NORMAL));
    // Built-in data format 1 displays the value as a whole number with no decimals.
    numericStyle.setDataFormat((short) 1);

    //Header styles
    columnHeaderStyle = wb.createCellStyle();
    columnHeaderStyle.setFont(getFont(wb, HSSFFont.BOLDWEIGHT_BOLD));
    columnHeaderStyle.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
    columnHeaderStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
    columnHeaderStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

    gapStyle = wb.createCellStyle();
    // Each style gets its own font from getFont, so changing this font's colour does not change
    // the other styles.
    HSSFFont f = getFont(wb, HSSFFont.BOLDWEIGHT_NORMAL);
    f.setColor(HSSFColor.GREY_50_PERCENT.index);
    f.setItalic(true);
    gapStyle.setFont(f);
    gapStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

    hyperlinkStyle = wb.createCellStyle();
    f = getFont(wb, HSSFFont.BOLDWEIGHT_NORMAL);
    f.setColor(HSSFColor.BLUE.index);
    f.setUnderline(HSSFFont.U_SINGLE);
    hyperlinkStyle.setFont(f);

  }

  /* Font */
  protected HSSFFont getFont(HSSFWorkbook wb, short wt){
    // Each call adds a new font to the workbook; fonts are not shared between styles.
    HSSFFont f = wb.createFont();
    f.setBoldweight(wt);
    return f;
  }

  /**
   * Export a recording
   * @param f file to export to
   * @param recordingId id of recording to export
   * @throws AccessException if a data access error occurs
   * @throws java.io.IOException if an io error occurs
   */
  public void exportRecording(File f, long recordingId) throws AccessException, IOException {
    InputStream in = access.getInputStream(recordingId);
    ExportUtil.exportRecording(f, in);
  }

  /******** V I S I T   H E A D E R ************/

  /**
   * Export the header of the visit
   * @param visit
   * @param wb
   * @throws java.io.IOException if an io error occurs
   */
  protected void exportVisitHeader(Visit visit, HSSFWorkbook wb) throws IOException {
    HSSFSheet sheet = wb.createSheet(getString("ExportUtil.SheetName.VisitInfo"));
    int row = 0;

    // row++ only advances when a row is written, so skipped optional rows leave no blank lines.
    writeHeaderRow(sheet, row++, getString("ExportUtil.Date"),      Resources.getInstance().getDisplayDate(visit.getDate(), visit.getTimeZone()));
    writeHeaderRow(sheet, row++, getString("ExportUtil.Location"),  BirdUtil.getShortPath(model, visit.getLocation()));
    writeHeaderRow(sheet, row++, getString("ExportUtil.TimeZone"),  visit.getLocation().getTimeZone());
    if (visit.getWeather() != null && visit.getWeather().getDescription() != null)
      writeHeaderRow(sheet, row++, getString("ExportUtil.Weather"), visit.getWeather().getDescription());
    if (visit.getObservers() != null)
      writeHeaderRow(sheet, row++, getString("ExportUtil.Observers"), visit.getObservers());
    if (visit.getComments() != null)
      writeHeaderRow(sheet, row++, getString("ExportUtil.Comments"), StringUtil.breakify(visit.getComments(), HEADER_COMMENTS_SIZE));
    writeHeaderRow(sheet, row++, getString("ExportUtil.Summary"), ExportUtil.getVisitSummary(visit));

    // Autosizing runs after all rows exist, so widths fit the longest label and value.
    sheet.autoSizeColumn((short)0);
    sheet.autoSizeColumn((short)1);
  }

  /**
   * Write a label and a value and formate as header
   * @param sheet
   * @param r  row, 0 origin
   * @param label  label
   * @param value paraqmeter
   */
  protected void writeHeaderRow(HSSFSheet sheet, int r, String label, String value){
    HSSFRow row = sheet.createRow((short)r);
    HSSFCell labelCell = row.createCell((short)0);
    labelCell.setCellValue(label);
    labelCell.setCellStyle(headerLabelStyle);
    HSSFCell valueCell = row.createCell((short)1);
    valueCell.setCellValue(value);
    valueCell.setCellStyle(headerTextStyle);
  }

  protected void writeLocationPath(HSSFSheet sheet, int r, String label, String[] values){
    HSSFRow row = sheet.createRow((short)r);
    HSSFCell labelCell = row.createCell((short)0);
    labelCell.setCellValue(label);
    labelCell.setCellStyle(headerLabelStyle);

    int col = 1;
    // Values start in column 1, after the label in column 0.
    for (int i=0; i<values.length; i++){
      HSSFCell valueCell = row.createCell((short)(col+i));
      valueCell.setCellValue(values[i]);
      valueCell.setCellStyle(headerTextStyle);
    }
  }

  /************** R E C O R D I N G S ************/
  /**
   * Export recordings
   * @param dir
   * @param visit
   * @param wb
   * @param options export options
   * @param listener progress bar
   * @throws AccessException if a data access error occurs
   * @throws java.io.IOException if an io error occurs
   */
  protected void exportRecordings(File dir, Visit visit, HSSFWorkbook wb, ExportOptions options, ExportListener listener) throws AccessException, IOException {
    HSSFSheet sheet = wb.createSheet(getString("ExportUtil.SheetName.Recordings"));
    String[] columns = StringUtil.toArray(getString("ExportUtil.Columns"));
    writeColumnHeaders(sheet, columns);

    // For each recording write an annotation
    Recording[] recordings = visit.getRecordings();
    // The count includes gaps, but recordingExported is never called for gaps.
    listener.recordingCount(recordings.length);

    // Row 0 holds the column headers, so data starts at row 1.
    int rowNum = 1;
    for (int i=0; i<recordings.length; i++) {
      Recording r = recordings[i];
      // exportRecording returns the number of rows it wrote, which keeps rows contiguous; gaps
      // return 0 and add no row.
      rowNum += exportRecording(dir, visit, recordings[i], rowNum, sheet, options, listener);
    }

    // Runs after the data rows so the widths fit their contents.
    resizeColumns(sheet, columns);
  }

  protected void writeColumnHeaders(HSSFSheet sheet, String[] columns) throws IOException {
    HSSFRow row = sheet.createRow(0);
    for (int i=0; i<columns.length; i++){
      HSSFCell labelCell = row.createCell((short)i);
      // The padding makes autosize widen the last column enough for the hyperlink text.
      if (i==columns.length-1) labelCell.setCellValue("          " + columns[i] + "          "); //add a bit of space for hyplerlink
      else  labelCell.setCellValue(columns[i]);
      labelCell.setCellStyle(columnHeaderStyle);
    }
  }

  protected void resizeColumns(HSSFSheet sheet, String[] columns) throws IOException {
    for (int i=0; i<columns.length; i++){
      sheet.autoSizeColumn((short) i);
    }
  }

  /**
   * Export a recording which can have multiple annotations
   * @param dir
   * @param visit
   * @param rec
   * @param rowNum first row to write to
   * @param sheet
   * @param options
   * @param listener
   * @return number of rows written
   * @throws AccessException
   * @throws IOException
   */
  protected int exportRecording(File dir, Visit visit, Recording rec, int rowNum, HSSFSheet sheet, ExportOptions options, ExportListener listener) throws AccessException, IOException {

    // Gaps
    if (rec.isGap())
      return 0;

    // Non-empty
    else {
      Annotation[] annotations = rec.getAnnotations();

      //Determine whether we need to export audio
      File recFile = ExportUtil.getRecordingFile(dir, visit, rec);
      // && binds tighter than ||, so this is (song and song audio) or (voice and notes audio).
      boolean includeAudio = rec.isSong() && options.includeSongAudio() || rec.isVoice() && options.includeNotesAudio();

      //Walk through annotations or export recording if no annotations:
      if (annotations == null || annotations.length == 0) {
        // With no annotations, a row is written only when audio is included; that path returns
        // before recordingExported is called.
        if (includeAudio) {
          HSSFRow row = sheet.createRow((short)rowNum);
          exportAnnotation(recFile, visit, rec, null, row, includeAudio, true);
          return 1;
        }
      }

      else {
        for (int i=0; i<annotations.length; i++) {
          //Write annotation
          HSSFRow row = sheet.createRow((short)rowNum);
          // The audio file is written once, for the first annotation; later rows link to the same
          // file.
          if (i == 0 && includeAudio) exportAnnotation(recFile, visit, rec, annotations[i], row, includeAudio, true);

          //Export file only for first
          else exportAnnotation(recFile, visit, rec, annotations[i], row, includeAudio, false);
          rowNum++;
        }
      }

      // Callback
      listener.recordingExported(recFile.getPath());
      // Null annotations give 0, matching the case where no row was written without audio.
      return annotations == null ? 0 : annotations.length;
    }
  }

  /**
   * Export one line that represents a gap
   * @param rec
   * @param sheet
   * @param rowNum
   */
  protected void exportGap(Recording rec, HSSFSheet sheet, int rowNum) {
    HSSFRow row = sheet.createRow((short)rowNum);
    HSSFCell cell = row.createCell((short)0);
    cell.setCellValue(getString("ExportUtil.RecordingGap"));
    cell.setCellStyle(gapStyle);
    sheet.addMergedRegion(new Region((short)rowNum, (short)0, (short)rowNum, (short)8));
  }

  /**
   * Export a recording (this will be called for each annotation in the recording)
   * @param recFile
   * @param visit
   * @param rec
   * @param notation
   * @param row
   * @param includeAudio if true add a hyperlink to the recording file
   * @param createAudio if true create the new recording file
   * @throws AccessException
   * @throws IOException
   */
  protected void exportAnnotation(File recFile, Visit visit, Recording rec, Annotation notation, HSSFRow row, boolean includeAudio, boolean createAudio) throws AccessException, IOException {
    String time = formatTime(visit, rec);
    // A null annotation, used for recordings without annotations, leaves these columns blank.
    String rating = notation == null ? "" : ExportUtil.toStars(notation.getStars());
    String species = notation == null || notation.getSpecies() == null ? "" : notation.getSpecies().getDescription();
    String quantity = notation == null || notation.getQuantity() == null ? "" : notation.getQuantity();
    String comments = notation == null || notation.getComment() == null ? "" : notation.getComment();
    String type = getType(rec.getNote());
    // Milliseconds are truncated to whole seconds, e.g. 90500 gives "90".
    String duration = String.valueOf(rec.getDuration()/1000L);

    exportCell(row, 0, time, ALIGN_RIGHT);
    // The start time in epoch milliseconds is stored as a number, not as a formatted date.
    exportCell(row, 1, String.valueOf(rec.getStartDate().getTime()), NUMERIC);
    exportCell(row, 2, rating);
    exportCell(row, 3, species);
    exportCell(row, 4, quantity);

    exportCell(row, 5, StringUtil.breakify(comments, CELL_COMMENTS_SIZE), WRAP);

    exportCell(row, 6, type);
    exportCell(row, 7, duration, NUMERIC);

    //link to the exported audio file
    if (includeAudio) {
      exportHyperlink(row, 8, recFile.getName());
    }
    // The audio file is written after the row's cells, so an access or IO error here leaves a
    // filled row behind.
    if (createAudio) exportRecording(recFile, rec.getId());
  }

  /* Formates the time of a recording annotation */
  protected String formatTime(Visit visit, Recording rec){
    return ExportUtil.getDateFormat(visit).format(rec.getStartDate()) + " " + ExportUtil.getTimeFormat(visit).format(rec.getStartDate());
  }

  /* Export a cell */
  protected void exportCell(HSSFRow row, int pos, String val) {
    exportCell(row, pos, val, 0);
  }

  /**
   * Any value other than WRAP, ALIGN_RIGHT or NUMERIC writes plain, unstyled text.
   */
  protected void exportCell(HSSFRow row, int pos, String val, int instructions) {
    HSSFCell cell = row.createCell((short)pos);

    //wrap text
    if (instructions == WRAP) {
      cell.setCellValue(val);
      cell.setCellStyle(wrapTextStyle);
    }

    //right align
    else if (instructions == ALIGN_RIGHT) {
      cell.setCellValue(val);
      cell.setCellStyle(rightTextStyle);
    }

    //numeric
    else if (instructions == NUMERIC) {
      //note can only have Double in a cell
      cell.setCellValue(Double.parseDouble(val));
      // val must parse as a double, or a NumberFormatException is thrown before the cell gets a
      // value.
      cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
      cell.setCellStyle(numericStyle);
    }

    else cell.setCellValue(val);
  }

  protected void exportHyperlink(HSSFRow row, int pos, String val) {
    HSSFCell cell = row.createCell((short)pos);
    cell.setCellType(HSSFCell.CELL_TYPE_FORMULA);
    // Only the file name goes into the formula, so the link is relative to the workbook's folder;
    // a double quote in the name would end the formula string early.
    cell.setCellFormula("HYPERLINK(\"" + val + "\", \"" + val + "\")");
    cell.setCellStyle(hyperlinkStyle);
  }

  private final String getString(String key){
    return Resources.getInstance().getString(key);
  }

  private final String getType(Note n){
    // Null and unknown note types both give an empty type column.
    if (n == null) return "";
    else if (n instanceof VoiceNote)  return getString("ExportUtil.Note");
    else if (n instanceof SongNote)   return getString("ExportUtil.Song");
    else if (n instanceof TextNote)   return getString("ExportUtil.Info");
    else return "";
  }
}
