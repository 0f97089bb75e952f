/*
 * Writes visit information and annotation rows as comma separated text through a PrintWriter
 * wrapped around the stream given to init, so init must be called first. Visit details go out as
 * label,value lines, the column headers as one line, and each annotation as one line. endExport
 * flushes and closes the writer, so nothing can be written after it.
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

/**
 * Class that exports visit data into a CSV file.
 * 
 */
public class CsvExportImpl implements ExportImpl {

	protected PrintWriter out;

	public String getFileExtension() {
		return "csv";
	}

	public String getFilePrefix() {
		return null;
	}

	public String[] getColumns() {
		return StringUtil.toArray(getString("ExportUtil.Columns"));
	}

	/**
	 * Wrapping the stream means that closing the writer in endExport also closes the caller's
	 * stream.
	 */
	public void init(OutputStream out) {
		this.out = new PrintWriter(out);
	}

	public void startExport(Species species, Visit[] visits) throws IOException {
	}

	public void startExport(Visit visit) throws IOException {
	}

	public void endExport() throws IOException {
		out.flush();
		out.close();
	}

	public void startVisitInfoExport(Visit visit) throws IOException {
	}

	public void endVisitInfoExport(Visit visit) throws IOException {
		out.println("");
	}

	public void exportVisitInfo(long visitId, String displayDate,
			long locationId, String locationPath, String weather,
			String observers, String comments, RecordingsSummary summary)
			throws IOException {
		writeRow(getString("ExportUtil.Date"), displayDate);
		writeRow(getString("ExportUtil.Location"), locationPath);
		// Weather, observers and comments are optional, and a null one writes no line at all. Date
		// and location always get a line.
		if (weather != null) {
			writeRow(getString("ExportUtil.Weather"), weather);
		}
		if (observers != null) {
			writeRow(getString("ExportUtil.Observers"), observers);
		}
		if (comments != null) {
			writeRow(getString("ExportUtil.Comments"), comments);
		}
	}

	/**
	 * A null value prints the label alone with no trailing comma. Otherwise a single comma
	 * separates the label from the value, which goes through ExportUtil.quote.
	 */
	protected void writeRow(String label, String value) {
		if (value == null) {
			out.println(label);
		} else {
			out.println(label + "," + ExportUtil.quote(value));
		}
	}

	/**
	 * Every value except the first is preceded by a comma, and a null value leaves an empty field,
	 * so columns stay aligned. For example, values a, null, c produce three fields with the middle
	 * one empty.
	 */
	protected void writeVal(String value, boolean first) {
		if (!first) {
			out.print(",");
		}
		if (value != null) {
			out.print(ExportUtil.quote(value));
		}
	}

	public void startRecordingsExport(Visit visit, Recording[] recordings,
			String[] columnHeaders) throws IOException {
		writeColumnHeaders(columnHeaders);
	}

	public void endRecordingsExport() throws IOException {
	}

	protected void writeColumnHeaders(String[] columns) throws IOException {
		for (int i = 0; i < columns.length; i++) {
			writeVal(columns[i], (i == 0));
		}
		out.println("");
	}

	public void exportAnnotation(long recordingId, long annotationId,
			int rowNum, String displayTime, long rawTime, int rating,
			long speciesId, String speciesName, String quantity,
			String comments, String type, String duration,
			String audioFileName) throws IOException {
		writeVal(displayTime, true);
		writeVal(String.valueOf(rawTime), false);
		writeVal(String.valueOf(rating), false);
		writeVal(speciesName, false);
		writeVal(quantity, false);
		writeVal(comments, false);
		writeVal(type, false);
		writeVal(duration, false);
		// Unlike the other fields, a null audio file name drops the last column rather than
		// leaving it empty, so such rows have eight fields instead of nine.
		if (audioFileName != null) {
			writeVal(audioFileName, false);
		}
		out.println("");
	}

	private final String getString(String key) {
		return Resources.getInstance().getString(key);
	}
}
