/*
 * Builds an Apache POI HSSF workbook in memory and writes it to the stream given to init when
 * endExport runs. startExport(Visit) must come before any other write, since it creates the
 * workbook and the cell styles that later writes use. Visit details fill a label/value sheet.
 * startRecordingsExport then opens a second sheet with its header row at row 0, exportAnnotation
 * fills numbered rows, and endRecordingsExport sizes the columns.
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

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Exports visit data into an Excel workbook.
 * 
 */
public class ExcelExportImpl implements ExportImpl {

	/**
	 * Styles are created once per workbook in initStyles and shared by the cells that use them.
	 * They stay null until startExport(Visit) runs.
	 */
	protected HSSFCellStyle headerLabelStyle;
	protected HSSFCellStyle headerTextStyle;
	protected HSSFCellStyle wrapTextStyle;
	protected HSSFCellStyle columnHeaderStyle;
	protected HSSFCellStyle gapStyle;
	protected HSSFCellStyle hyperlinkStyle;
	protected HSSFCellStyle rightTextStyle;
	protected HSSFCellStyle numericStyle;

	protected HSSFWorkbook wb;
	/**
	 * The recordings sheet, set by startRecordingsExport and used by exportAnnotation and
	 * endRecordingsExport.
	 */
	protected HSSFSheet sheet;

	protected OutputStream out;
	/**
	 * The column headers are kept so endRecordingsExport knows how many columns to size.
	 */
	protected String[] columns;

	public String getFileExtension() {
		return "xls";
	}

	public String getFilePrefix() {
		return null;
	}

	public String[] getColumns() {
		return StringUtil.toArray(getString("ExportUtil.Columns"));
	}

	public void init(OutputStream out) {
		this.out = out;
	}

	public void startExport(Species species, Visit[] visits) throws IOException {
	}

	public void startExport(Visit visit) throws IOException {
		wb = new HSSFWorkbook();
		initStyles(wb);
	}

	public void endExport() throws IOException {
		// Nothing reaches the stream before this call; the whole workbook is serialized here in
		// one write.
		wb.write(out);
	}

	public void startVisitInfoExport(Visit visit) throws IOException {
	}

	public void endVisitInfoExport(Visit visit) throws IOException {
	}

	public void exportVisitInfo(long visitId, String displayDate,
			long locationId, String locationPath, String weather,
			String observers, String comments, RecordingsSummary summary)
			throws IOException {
		// Because this is a local sheet, the recordings sheet field is left untouched.
		HSSFSheet sheet =
			wb.createSheet(getString("ExportUtil.SheetName.VisitInfo"));
		// The row counter advances only for lines that are written, so skipped optional fields
		// leave no blank rows. With every field present, the summary lands on row 5.
		int row = 0;
		writeHeaderRow(sheet, row++, getString("ExportUtil.Date"), displayDate);
		writeHeaderRow(sheet, row++, getString("ExportUtil.Location"),
				locationPath);
		if (weather != null) {
			writeHeaderRow(sheet, row++,
					getString("ExportUtil.Weather"), weather);
		}
		if (observers != null) {
			writeHeaderRow(sheet, row++,
					getString("ExportUtil.Observers"), observers);
		}
		if (comments != null) {
			// Long comments pass through StringUtil.breakify with 70, and the value style wraps
			// the text.
			writeHeaderRow(sheet, row++, getString("ExportUtil.Comments"),
					StringUtil.breakify(comments, 70));
		}
		writeHeaderRow(sheet, row++,
				getString("ExportUtil.Summary"), ExportUtil.toString(summary));

		sheet.autoSizeColumn((short) 0);
		sheet.autoSizeColumn((short) 1);
	}

	/**
	 * The label goes in column 0, bold and top aligned. The value goes in column 1 with wrapping,
	 * so multi-line values line up with their label.
	 */
	protected void writeHeaderRow(HSSFSheet sheet, int r, String label, String value) {
		HSSFRow row = sheet.createRow((short) r);
		HSSFCell labelCell = row.createCell((short) 0);
		labelCell.setCellValue(label);
		labelCell.setCellStyle(headerLabelStyle);
		HSSFCell valueCell = row.createCell((short) 1);
		valueCell.setCellValue(value);
		valueCell.setCellStyle(headerTextStyle);
	}

	public void startRecordingsExport(Visit visit, Recording[] recordings,
			String[] columns) throws IOException {
		sheet =
			wb.createSheet(getString("ExportUtil.SheetName.Recordings"));
		this.columns = columns;
		HSSFRow row = sheet.createRow(0);
		// Header cells fill row 0 of the new sheet, one per column name, all in the bold filled
		// header style.
		for (int i = 0; i < columns.length; i++) {
			HSSFCell labelCell = row.createCell((short) i);

			// pad the last column for auto width
			if (i == columns.length - 1) {
				labelCell.setCellValue("          " + columns[i]
						+ "          ");
			} else {
				labelCell.setCellValue(columns[i]);
			}
			labelCell.setCellStyle(columnHeaderStyle);
		}
	}

	public void endRecordingsExport() throws IOException {
		// Sizing runs after the rows are written, so widths fit the cell contents in each column.
		for (int i = 0; i < columns.length; i++) {
			sheet.autoSizeColumn((short) i);
		}
	}

	public void exportAnnotation(long recordingId, long annotationId,
			int rowNum, String displayTime, long rawTime, int rating,
			long speciesId, String speciesName, String quantity,
			String comments, String type, String duration,
			String audioFileName) throws IOException {
		// Each annotation lands on the row the caller passes as rowNum, in fixed columns 0 to 8.
		HSSFRow row = sheet.createRow((short) rowNum);
		String srating = ExportUtil.toStars(rating);
		// The last argument picks the formatting in exportCell. Display time is right aligned, raw
		// time and duration become numbers, and comments wrap.
		exportCell(row, 0, displayTime, 2);
		// Numeric cells parse their text with Double.parseDouble, so duration must arrive as a
		// numeric string. Text such as 0:01:30 would throw NumberFormatException.
		exportCell(row, 1, String.valueOf(rawTime), 3);
		exportCell(row, 2, srating);
		exportCell(row, 3, speciesName);
		exportCell(row, 4, quantity);
		exportCell(row, 5, StringUtil.breakify(comments, 40), 1);
		exportCell(row, 6, type);
		exportCell(row, 7, duration, 3);
		// A null audio file name leaves column 8 without a cell.
		if (audioFileName != null) {
			exportHyperlink(row, 8, audioFileName);
		}
	}

	private final String getString(String key) {
		return Resources.getInstance().getString(key);
	}

	// ----------------------------------------------------------------
	// Excel utility methods
	// ----------------------------------------------------------------

	protected void exportCell(HSSFRow row, int pos, String val) {
		exportCell(row, pos, val, 0);
	}

	/**
	 * instructions 1 wraps text, 2 right aligns it, and 3 stores the parsed number with
	 * numericStyle. Any other value writes plain text with no style. For example, 3 with "42"
	 * stores 42.0 as a number.
	 */
	protected void exportCell(HSSFRow row, int pos, String val, int instructions) {
		HSSFCell cell = row.createCell((short) pos);
		if (instructions == 1) {
			cell.setCellValue(val);
			cell.setCellStyle(wrapTextStyle);
		} else if (instructions == 2) {
			cell.setCellValue(val);
			cell.setCellStyle(rightTextStyle);
		} else if (instructions == 3) {
			cell.setCellValue(Double.parseDouble(val));
			cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
			cell.setCellStyle(numericStyle);
		} else {
			cell.setCellValue(val);
		}
	}

	protected void exportHyperlink(HSSFRow row, int pos, String val) {
		HSSFCell cell = row.createCell((short) pos);
		cell.setCellType(HSSFCell.CELL_TYPE_FORMULA);
		// The file name serves as both the link target and the shown text of a HYPERLINK formula.
		// For example, a.wav becomes HYPERLINK("a.wav", "a.wav").
		cell.setCellFormula("HYPERLINK(\"" + val + "\", \"" + val + "\")");
		cell.setCellStyle(hyperlinkStyle);
	}

	/**
	 * Each style gets its own font from getFont, so changing the color or italics of one font does
	 * not affect the others.
	 */
	protected void initStyles(HSSFWorkbook wb) {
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
		numericStyle.setDataFormat((short) 1);

		columnHeaderStyle = wb.createCellStyle();
		columnHeaderStyle.setFont(getFont(wb, HSSFFont.BOLDWEIGHT_BOLD));
		columnHeaderStyle.setFillForegroundColor((short) 22);
		columnHeaderStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		columnHeaderStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

		gapStyle = wb.createCellStyle();
		HSSFFont f = getFont(wb, HSSFFont.BOLDWEIGHT_NORMAL);
		f.setColor((short) 23);
		f.setItalic(true);
		gapStyle.setFont(f);
		gapStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

		hyperlinkStyle = wb.createCellStyle();
		f = getFont(wb, HSSFFont.BOLDWEIGHT_NORMAL);
		f.setColor((short) 12);
		f.setUnderline(HSSFFont.U_SINGLE);
		hyperlinkStyle.setFont(f);
	}

	protected HSSFFont getFont(HSSFWorkbook wb, short wt) {
		// A new font is made on every call rather than reused.
		HSSFFont f = wb.createFont();
		f.setBoldweight(wt);
		return f;
	}
}
