/*
 * Writes one visit straight to its own CSV file using a PrintWriter over a FileWriter rather than
 * an ExportImpl, and copies each recording's audio file next to it. exportVisit drives the flow:
 * header lines from the visit's fields, then a column header line, then one line per annotation
 * for each recording, reporting progress to the listener along the way. init must supply the model
 * and data access before any export, and release clears them.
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

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Export implementation that produces comma separated value text files.
 * 
 */
public class CsvExporter implements Exporter {

	protected DataModel model;
	protected DataAccess access;

	protected DateFormat durationFormat = new SimpleDateFormat("k:mm:ss");

	/**
	 * The impl argument is not kept; this class fixes the output format itself.
	 */
	public void init(DataModel model, DataAccess access, ExportImpl impl) {
		this.model = model;
		this.access = access;
	}

	public void release() {
		model = null;
		access = null;
	}

	public void exportVisit(File dir, long visitId, ExportOptions options,
			ExportListener listener) throws AccessException, IOException {
		Resources.log("Exporting visit " + visitId + " ...");
		// The listener hears exportStarted first, then recordingCount, then one recordingExported
		// per recording, and finally exportComplete with the CSV path.
		listener.exportStarted();

		Visit visit = model.getVisit(visitId);

		File visitFile = ExportUtil.getExportFile(dir, "csv", visit);
		PrintWriter out = new PrintWriter(new FileWriter(visitFile));

		exportVisitHeader(visit, out);
		exportRecordings(dir, visit, out, listener);

		out.flush();
		out.close();
		listener.exportComplete(visitFile.getPath());
	}

	public void exportRecording(File f, long recordingId)
			throws AccessException, IOException {
		// Streams the stored audio for the recording id from the data access layer into file f via
		// ExportUtil.exportRecording.
		InputStream in = access.getInputStream(recordingId);
		ExportUtil.exportRecording(f, in);
	}

	protected void exportVisitHeader(Visit visit, PrintWriter out)
			throws IOException {
		out.println(getString("ExportUtil.Date")
				+ ","
				+ ExportUtil.quote(Resources.getInstance().getDisplayDate(visit
						.getDate(), visit.getTimeZone())));
		out.println(getString("ExportUtil.Location") + ","
				+ ExportUtil.quote(visit.getLocation().getDescription()));
		// A weather line is written only when both the weather object and its description are
		// non-null.
		if (visit.getWeather() != null
				&& visit.getWeather().getDescription() != null) {
			out.println(getString("ExportUtil.Weather") + ","
					+ ExportUtil.quote(visit.getWeather().getDescription()));
		}
		if (visit.getObservers() != null) {
			out.println(getString("ExportUtil.Observers") + ","
					+ ExportUtil.quote(visit.getObservers()));
		}
		if (visit.getComments() != null) {
			out.println(getString("ExportUtil.Comments") + ","
					+ ExportUtil.quote(visit.getComments()));
		}
		// The trailing empty line separates the visit header block from the column headers written
		// next.
		out.println("");
	}

	protected void exportRecordings(File dir, Visit visit, PrintWriter out,
			ExportListener listener) throws AccessException, IOException {
		// The column header line is printed exactly as the resource string holds it.
		writeColumnHeaders(out);

		Recording[] recordings = visit.getRecordings();
		listener.recordingCount(recordings.length);

		for (int i = 0; i < recordings.length; i++) {
			exportRecording(dir, visit, recordings[i], out, listener);
		}
	}

	protected void writeColumnHeaders(PrintWriter out) throws IOException {
		out.println(getString("ExportUtil.Columns"));
	}

	protected void exportRecording(File dir, Visit visit, Recording rec,
			PrintWriter out, ExportListener listener)
			throws AccessException, IOException {
		// A gap recording writes no rows and copies no audio. It still reports to the listener
		// with a null path, so the number of reports matches recordingCount.
		if (rec.isGap() == false) {
			Annotation[] annotations = rec.getAnnotations();

			// write media file if exists for single entry or if first row for
			// multiple entries
			File recFile = ExportUtil.getRecordingFile(dir, visit, rec);
			// A recording without annotations still gets one row. It is built with a null
			// annotation, so its rating, species, quantity and comments fields come out empty.
			if (annotations == null || annotations.length == 0) {
				exportAnnotation(recFile, visit, rec, null, 0, out);
			} else {
				for (int i = 0; i < annotations.length; i++) {
					exportAnnotation(recFile, visit, rec, annotations[i], i,
							out);
				}
			}
			listener.recordingExported(recFile.getPath());
		} else {
			listener.recordingExported(null);
		}
	}

	protected void exportAnnotation(File recFile, Visit visit, Recording rec,
			Annotation notation, int i, PrintWriter out)
			throws AccessException, IOException {
		// Every row of a recording repeats the recording's start time, type, duration and audio
		// file name. Only rating, species, quantity and comments vary per annotation.
		String time = ExportUtil.getTimeFormat(visit).format(
				rec.getStartDate());
		String rating = (notation == null) ? ""
				: ExportUtil.toStars(notation.getStars());
		String species = (notation == null || notation.getSpecies() == null) ? ""
				: ExportUtil.quote(notation.getSpecies().getDescription());
		String quantity = (notation == null || notation.getQuantity() == null) ? ""
				: ExportUtil.quote(notation.getQuantity());
		String comments = (notation == null || notation.getComment() == null) ? ""
				: ExportUtil.quote(notation.getComment());
		String type = (rec == null) ? "" : getType(rec.getNote());
		String duration = ExportUtil.formatDuration(rec.getDuration());

		// Eight fields are joined with commas, and only species, quantity and comments go through
		// ExportUtil.quote.
		out.println(time + "," + rating + "," + species + ","
				+ quantity + "," + comments + "," + type + ","
				+ duration + "," + recFile.getName());

		// Copying audio only on the first row writes each recording's file once, even when several
		// annotations share it.
		if (i == 0) {
			exportRecording(recFile, rec.getId());
		}
	}

	/**
	 * Joins the visit's date format and time format, each applied to the recording start, with a
	 * space between them.
	 */
	protected String formatTime(Visit visit, Recording rec) {
		return ExportUtil.getDateFormat(visit).format(rec.getStartDate())
				+ " " + ExportUtil.getTimeFormat(visit).format(rec.getStartDate());
	}

	/**
	 * The instanceof checks run in this order and the first match wins. A null note or any other
	 * note type gives an empty field.
	 */
	private final String getType(Note n) {
		if (n == null) {
			return "";
		}
		if (n instanceof VoiceNote) {
			return getString("ExportUtil.Note");
		}
		if (n instanceof SongNote) {
			return getString("ExportUtil.Song");
		}
		if (n instanceof TextNote) {
			return getString("ExportUtil.Info");
		}
		return "";
	}

	private final String getString(String key) {
		return Resources.getInstance().getString(key);
	}
}
