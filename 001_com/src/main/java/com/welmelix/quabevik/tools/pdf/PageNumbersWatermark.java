/*
 * Writes a list of strings into a PDF file, 25 per page, in a small two-column box centred on an
 * A4 page, with a translucent watermark image beneath each page. The constructor does all the work
 * and registers this object as the writer's page-event handler. Opening the document then loads
 * the image and opacity states in onOpenDocument, and each finished page triggers onEndPage.
 */
package com.welmelix.quabevik.tools.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.MultiColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.welmelix.quabevik.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class PageNumbersWatermark extends PdfPageEventHelper {
	PdfGState transparent;
	PdfGState opaque;

	Image watermark;
	
	int WIDTH = 200;
	int HEIGHT = 130;

	Font FONT = FontFactory.getFont(FontFactory.HELVETICA, 6, Font.NORMAL);

	/**
	 * Failures are logged and not rethrown, so the caller cannot tell whether the file was
	 * finished.
	 */
	public PageNumbersWatermark(List strings, File pdf) {

		try {
			Document doc = new Document(PageSize.A4, 50, 50, 100, 72);
			PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(pdf));
			writer.setPageEvent(this);
			doc.open();

			for (int i = 0; i < strings.size();) {
				i = writePage(i, strings, doc, writer);
			}

			doc.close();
		}
		catch (Exception e) {
			Resources.logStackTrace(e);
		}
		
		
	}
	
	public int writePage(int start, List strings, Document doc, PdfWriter writer) throws Exception {

		// On A4 (595 by 842 points) with these margins the text area spans 72 to 742 vertically,
		// so y = (670 - 130) / 2 = 270 and the box covers 342 to 472.
		float y = (doc.top() - doc.bottom() - HEIGHT) / 2;
		float x = (doc.right() - doc.left() - WIDTH) / 2;
		MultiColumnText mct = new MultiColumnText(doc.bottom() + y + HEIGHT, HEIGHT);
		mct.addRegularColumns(doc.left() + x, doc.right() - x, 10, 2);

		int i = start;
		// The loop always runs 25 times, so the returned index is start + 25 and the caller
		// advances one page at a time; with 60 strings, pages start at 0, 25 and 50.
		for (i = start; i < start + 25; i++) {
			if (i < strings.size()) {
				Paragraph p = new Paragraph((String) strings.get(i), FONT);
				p.setAlignment(Paragraph.ALIGN_LEFT);
				mct.addElement(p);
			}
		} 
		doc.newPage();
		doc.add(mct);
		return i;

	}


	public void onOpenDocument(PdfWriter writer, Document document) {
		try {
			watermark = Image.getInstance("/dev/bird/images/watermark.gif");
			transparent = new PdfGState();
			transparent.setFillOpacity(0.3f);
			transparent.setStrokeOpacity(0.3f);
			opaque = new PdfGState();
			opaque.setFillOpacity(1.0f);
			opaque.setStrokeOpacity(1.0f);

		}
		catch (Exception e) {
			// Page-event methods cannot throw checked exceptions, so failures are wrapped in the
			// unchecked ExceptionConverter.
			throw new ExceptionConverter(e);
		}
	}

	public void onEndPage(PdfWriter writer, Document document) {
		try {
			// Draws under the page text; saveState and restoreState keep the 0.3 opacity from
			// leaking into later drawing.
			PdfContentByte cb = writer.getDirectContentUnder();
			cb.saveState();

			cb.setGState(transparent);

			//	place watermark
			float x = (document.right() - document.left() - watermark.width()) / 2;
			float y = (document.top() - document.bottom() - watermark.height()) / 2;
			cb.addImage(watermark, watermark.width(), 0, 0, watermark.height(), x + document.left(),
			        y + document.bottom());
			        
	        cb.restoreState();
		}
		catch (Exception e) {
			throw new ExceptionConverter(e);
		}
	}


	public void onStartPage(PdfWriter writer, Document document) {
	}

	public void onCloseDocument(PdfWriter writer, Document document) {
	}

}
