/*
 * Checks that the booklet program writes a PDF with one page and one image per input picture, by
 * counting markers in the raw file text instead of parsing it; the images come first in the
 * arguments and the PDF path last.
 */
package com.welmelix.quabevik.tools.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdfBookletBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainPutsEachImageOnAPageOfItsOwn() throws Exception {
		File png = new File(tmp.getRoot(), "one.png");
		File jpg = new File(tmp.getRoot(), "two.jpg");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		File pdf = new File(tmp.getRoot(), "booklet.pdf");
		PdfBookletBuilder.main(new String[] {png.getPath(), jpg.getPath(), pdf.getPath()});
		// ISO-8859-1 maps every byte to exactly one char, so binary streams inside the PDF cannot
		// break the marker search.
		String s = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
		assertTrue(s.startsWith("%PDF-"));
		// A split with limit -1 keeps trailing empty pieces, so n matches give n + 1 pieces; the
		// \b keeps "/Type/Pages" from counting, and both spacings a PDF writer may use are
		// accepted.
		assertEquals(2, s.split("/Type/Page\\b|/Type /Page\\b", -1).length - 1);
		assertEquals(2, s.split("/Subtype/Image|/Subtype /Image", -1).length - 1);
	}
}
