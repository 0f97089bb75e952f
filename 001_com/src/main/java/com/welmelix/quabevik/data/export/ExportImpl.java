/*
 * Declares an export writer that receives its OutputStream through init and exposes start and end
 * hooks for a whole export, for a visit-info section and for a recordings section, plus methods
 * that each write one visit-info record or one annotation row; every stream-facing method may
 * throw IOException.
 */
package com.welmelix.quabevik.data.export;

import com.welmelix.quabevik.ui.lang.Recording;
import com.welmelix.quabevik.ui.lang.RecordingsSummary;
import com.welmelix.quabevik.ui.lang.Species;
import com.welmelix.quabevik.ui.lang.Visit;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Exports visit to a delimieted format for excel etc.
 */
public interface ExportImpl {

  public String getFileExtension();
  public String getFilePrefix();
  public String[] getColumns();

  /**
   * Same numbers as ExcelExporter's own constants, which it passes to StringUtil.breakify for
   * header and cell comments; the two sets are separate.
   */
  public static final int HEADER_COMMENTS_SIZE = 70;
  public static final int CELL_COMMENTS_SIZE = 40;  

  //Types of cell formatting
  public static final int WRAP = 1;
  /**
   * ExcelExporter.exportCell uses equal codes; any other value, such as 0, gives a plain cell.
   */
  public static final int ALIGN_RIGHT = 2;
  public static final int NUMERIC = 3;

  public void init(OutputStream out) throws IOException;
  public void startExport(Visit visit) throws IOException;
  public void startExport(Species species, Visit[] visits) throws IOException;
  public void startVisitInfoExport(Visit visit) throws IOException;
  public void endVisitInfoExport(Visit visit) throws IOException;
  public void endExport() throws IOException;

  public void exportVisitInfo(long visitId, String comments, long locationId, String date, String filePrefix, String duration, String quantity, RecordingsSummary sm) throws IOException;
  public void startRecordingsExport(Visit visit, Recording[] recordings, String[] columns) throws IOException;
  public void endRecordingsExport() throws IOException;

  public void exportAnnotation(long visitId, long locationId, int recordingNumber, String filePrefix, long extra, int gapId, long fileNumber, String speciesCode, String speciesName, String notes, String indNumber, String durationStr, String filename) throws IOException;
}
