/*
 * Builds a booklet PDF from a stream of category, family, species and recording callbacks. Each
 * callback turns its text into a chunk at a level from 0 to 3, and that level picks the font.
 * addChunk collects the chunks into paragraphs and starts a new paragraph at every NEWLINE chunk.
 * Nothing is laid out until endDocument, which pours the paragraphs into centred two-column boxes,
 * about 30 per page. startDocument must come first, because opening the document runs
 * onOpenDocument, which loads the spacer, guides and watermark images that later steps need.
 */
package com.welmelix.quabevik.tools.pdf;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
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
import com.welmelix.quabevik.tools.BookletBuilder;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfBookletBuilder extends PdfPageEventHelper implements BookletBuilder {

	public static final String MU = "\u2642";
	public static final String MMU = "\u2642\u2642";
	public static final String FU = "\u2640";
	public static final String FFU = "\u2640\u2640";

	public static final Chunk NEWLINE = new Chunk("\n");

	public static Color GREEN = new Color(82, 189, 82);

	/**
	 * The index in FONTS equals the chunk level: white bold for categories, green bold for
	 * families, green bold-italic for species and black italic for recordings.
	 */
	public static Font FONT0 = FontFactory.getFont("Arial Narrow", 6, Font.BOLD, new Color(255, 255, 255));
	public static Font FONT1 = FontFactory.getFont("Arial Narrow", 6, Font.BOLD, GREEN);
	public static Font FONT2 = FontFactory.getFont("Arial Narrow", 6, Font.BOLDITALIC, GREEN);
	public static Font FONT3 = FontFactory.getFont("Arial Narrow", 6, Font.ITALIC, new Color(0, 0, 0));
	
	public static Font [] FONTS = new Font [] { FONT0, FONT1, FONT2, FONT3 };	
	
	static {
		NEWLINE.setFont(FONT0);
	}
	
	public static int LINES_PER_PAGE = 30;

	/**
	 * Shared by all instances and filled in onOpenDocument; index 0 stays unset because level-0
	 * chunks never get a spacer.
	 */
	static public Image [] IMAGES = new Image [4];	
	
	PdfGState transparent;
	PdfGState opaque;

	Image watermark;
	Image guides;

	int WIDTH = 250;
	int HEIGHT = 130;

	Document doc;
	int lines = 0;
	List paragraphs = new ArrayList();

	File pdf;

	public PdfBookletBuilder(File pdf) { 
		this.pdf = pdf;
	}
	
	public void startDocument() {

		try {
			doc = new Document(PageSize.A4, 50, 50, 100, 72);
			PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(pdf));
			writer.setPageEvent(this);
			doc.open();
		}
		catch (Exception e) {
			Resources.logStackTrace(e);
		}

	}

	public void newCategory(String lastCategory, String newCategory ) {
		// An empty lastCategory marks the first category, which needs no line break before it;
		// lastCategory must not be null.
		if (!lastCategory.equals("")) {
			addChunk(NEWLINE, 0);
		}
		Chunk cat = new Chunk(newCategory);
		addChunk(cat, 0);
		addChunk(new Chunk(" "), 1);
		
	}
	
	public void newFamily(String family, boolean needsBreak) {
		if (needsBreak) {
			addChunk(NEWLINE, 1);
		}
		Chunk fam = new Chunk(family);
		addChunk(fam, 1);
	}
	
	public void newSpecies(String species) {
		Chunk spec = new Chunk(species);
		addChunk(NEWLINE, 2);
		addChunk(spec, 2);
		
	}
	
	public void newRecordings(String recordings) {
		Chunk rec = new Chunk(recordings);
		addChunk(rec, 3);
	}
	
	protected void addChunk(Chunk c, int level) {
		if (paragraphs.size() == 0) {
			paragraphs.add(newParagraph());
		}

		Paragraph p = (Paragraph)paragraphs.get(paragraphs.size() - 1);

		if( level == 0 ) {
			c.setBackground(GREEN, 1, 1, 0, 1);
		}

		// Font and background are set on the chunk passed in, which for NEWLINE is the shared
		// static instance.
		c.setFont(FONTS[level]);
		p.add(c);
		
		// A NEWLINE closes the current paragraph. The next paragraph opens with the spacer image
		// for its level, so families and species are indented by IMAGES[1] and IMAGES[2].
		if( c.equals(NEWLINE)) { 
			Paragraph newp = newParagraph();
			if( level > 0 ) {
				newp.add(new Chunk(IMAGES[level],0,0));
			}
			paragraphs.add(newp);
		}
	}

	protected Paragraph newParagraph() {
		Paragraph p = new Paragraph(8);
		p.setKeepTogether(true);
		return p;
	}

	public void endDocument() {
		try {
			emitParagraphs();
			doc.close();
		}
		catch (Exception e) {
			Resources.logStackTrace(e);
		}

	}

	protected void emitParagraphs() {
		try {
			MultiColumnText mct = getColumns();
			for (int i = 0; i < paragraphs.size(); i++) {
				Paragraph p = (Paragraph) paragraphs.get(i);

				mct.addElement(p);

				// The flush runs after the paragraph at index 30 is added, so the first page holds
				// 31 paragraphs (0 to 30) and later pages hold 30 each. If the last index is a
				// multiple of 30, the final box added below is empty.
				if (i > 0 && i % LINES_PER_PAGE == 0) {
					doc.add(mct);
					doc.newPage();
					mct = getColumns();
				}
			}
			doc.add(mct);
		}
		catch (Exception e) {
			Resources.logStackTrace(e);
		}
	}

	protected MultiColumnText getColumns() throws Exception {
		lines = 0;
		
		// With WIDTH 250 on A4 and these margins, x = (495 - 250) / 2 = 122.5, so the columns span
		// 172.5 to 422.5.
		float y = (doc.top() - doc.bottom() - HEIGHT) / 2;
		float x = (doc.right() - doc.left() - WIDTH) / 2;
		MultiColumnText mct = new MultiColumnText(doc.bottom() + y + HEIGHT, HEIGHT);
		mct.addRegularColumns(doc.left() + x, doc.right() - x, 10, 2);

		mct.setAlignment(Element.ALIGN_UNDEFINED);

		return mct;
	}

	protected String genderSymbols(String title) {

		// Plurals are replaced first, and female before male, because "Females" contains "males";
		// the reverse order would leave "Fe" followed by two male signs.
		String s = title.replaceAll("[Ff]emales", FFU);
		s = s.replaceAll("[Ff]emale", FU);

		s = s.replaceAll("[Mm]ales", MMU);
		s = s.replaceAll("[Mm]ale", MU);

		return s;
	}

	public void onOpenDocument(PdfWriter writer, Document document) {
		try {
			watermark = Image.getInstance("/dev/bird/images/watermark.gif");
			IMAGES[1] = Image.getInstance("/dev/bird/images/space1.gif");
			IMAGES[2] = Image.getInstance("/dev/bird/images/space2.gif");
			IMAGES[3] = Image.getInstance("/dev/bird/images/space3.gif");
			guides = Image.getInstance("/dev/bird/images/guides.gif");
			transparent = new PdfGState();
			transparent.setFillOpacity(0.3f);
			transparent.setStrokeOpacity(0.3f);
			opaque = new PdfGState();
			opaque.setFillOpacity(1.0f);
			opaque.setStrokeOpacity(1.0f);

		}
		catch (Exception e) {
			throw new ExceptionConverter(e);
		}
	}

	public void onEndPage(PdfWriter writer, Document document) {
		try {
			PdfContentByte cb = writer.getDirectContentUnder();
			cb.saveState();

			//	opaque guides under text
			cb.setGState(opaque);
			float x = (document.right() - document.left() - guides.width()) / 2;
			float y = (document.top() - document.bottom() - guides.height()) / 2;
			cb.addImage(guides, guides.width(), 0, 0, guides.height(), x + document.left(), y + document.bottom());

			//	watermark under text
			cb.setGState(transparent);
			x = (document.right() - document.left() - watermark.width()) / 2;
			y = (document.top() - document.bottom() - watermark.height()) / 2;
			cb.addImage(watermark, watermark.width(), 0, 0, watermark.height(), x + document.left(), y
			        + document.bottom());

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

	/**
	 * Writes the images named by args[0] and args[1] at half size on two pages of the PDF named by
	 * args[2].
	 */
	public static void main(String[] args) {
		Document document = new Document(PageSize.A4, 50, 50, 50, 50);

		Resources.log("Encapsulated PostScript");

		try {
			PdfWriter.getInstance(document, new FileOutputStream(args[2]));
			document.open();
			Image img = Image.getInstance(args[0]);
			img.scalePercent(50);
			document.add(img);
			document.newPage();
			img = Image.getInstance(args[1]);
			img.scalePercent(50);
			document.add(img);
			document.close();
		}
		catch (Exception de) {
			Resources.logStackTrace(de);
		}
	}

}
