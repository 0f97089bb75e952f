/*
 * Writes a booklet as an HTML table straight to standard output, one println per callback.
 * startDocument emits the head, style rules and the opening table. Each newCategory starts a row
 * whose second cell then takes family, species and recording entries, and endDocument closes the
 * table and page. Recording text has its gender words replaced by glyph fragments, and
 * printSymbols chooses which set of fragments is used.
 */
package com.welmelix.quabevik.tools;

public class HtmlBookletBuilder implements BookletBuilder
{
	/**
	 * M, MM, F and FF wrap one or two numeric character references in the glyph span.
	 * genderSymbols puts them in place of the singular and plural male and female words.
	 */
	public static final String M = "<span class='glyph'>&#9794;</span>";
	public static final String MM = "<span class='glyph'>&#9794;&#9794;</span>";
	public static final String F = "<span class='glyph'>&#9792;</span>";
	public static final String FF = "<span class='glyph'>&#9792;&#9792;</span>";
	/**
	 * The P variants put plain letters in the glyph span instead, and genderSymbols uses them when
	 * printSymbols is true.
	 */
	public static final String MP = "<span class='glyph'>z</span>";
	public static final String MMP = "<span class='glyph'>zz</span>";
	public static final String FP = "<span class='glyph'>y</span>";
	public static final String FFP = "<span class='glyph'>yy</span>";
	
	boolean printSymbols = false;
	StringBuffer b;
	
   public HtmlBookletBuilder(boolean printSymbols) {
   	b = new StringBuffer();
   	this.printSymbols = printSymbols;
   }
   
	/**
	 * Leaves body and table open for the later callbacks to fill. Classes l1 to l4 style category,
	 * family, species and recording text, and glyph sets the symbol font.
	 */
	public void startDocument() {
		System.out.println("<html>");
		System.out.println("<head>");
		System.out.println("<style>");
      System.out.println(".l1 {color: #ffffff; font-family: Trade Gothic Condensed, Arial Narrow; font-size: 11pt; font-weight: bold; text-transform: uppercase; text-decoration: none; background-color: #00a000; padding-left: 1px; padding-right: 1px; }");
      System.out.println(".l2 {color: #00a000;  font-family: Trade Gothic Condensed, Arial Narrow; font-size: 11pt;  font-weight: bold;  padding-left: 5px; }");
      System.out.println(".l3 {color: #00a000; font-family: Trade Gothic Condensed, Arial Narrow;  font-size: 11pt;  font-weight: bold;  font-style: italic;  padding-left: 25px; }");
      System.out.println(".l4 {color: #111111;  font-family: Trade Gothic Condensed, Arial Narrow;  font-size: 11pt;  font-weight: normal;  font-style: italic;  padding-left: 0px; }");
      System.out.println(".glyph {font-family: Linotype Heureka, Arial Narrow; }");
      System.out.println("</style>");
      System.out.println("</head>");
      System.out.println("<body>");
      System.out.println("<table cellpadding=0 cellspacing=0>");
	}
	
	public void newCategory(String lastCategory, String newCategory) {
		//<tr><td valign=top><a name="aboutPage_1_1"><span class="l1">Swifts and Hummingbirds</span></a></td><td valign=top>
		StringBuffer b = new StringBuffer();
		// An empty lastCategory marks the first category, so no earlier cell is closed. Each later
		// call first closes the row the previous call opened, so lastCategory must be non-null.
		// The category name also serves as the anchor name.
		if (!lastCategory.equals(""))
      	b.append("</td></tr>");
		b.append("<tr><td valign=top><a name='").append(newCategory).append("'><span class='l1'>").append(newCategory).append("</span></a></td><td valign=top>");
		System.out.println(b.toString());
	}

	public void newFamily(String family, boolean needsBreak) {
		//<br><span class="l2">Compact Swifts</span>
		StringBuffer b = new StringBuffer();
		// needsBreak puts a line break before the family so it starts on its own line within the
		// cell.
		if (needsBreak)
      	b.append("<br>");
		b.append("<span class='l2'>").append(family).append("</span>");
		System.out.println(b.toString());
	}

	public void newSpecies(String species) {
		//<br><span class="l3">Glossy Swiftlet</span>
		StringBuffer b = new StringBuffer();
		b.append("<br><span class='l3'>").append(species).append("</span>");
		System.out.println(b.toString());
	}

	/**
	 * Wraps the recording text, after gender substitution, in an l4 span.
	 */
	public void newRecordings(String recordings) {
		//<span class="l4"><span class="glyph"  >&#9794;/&#9792;</span> <span class="glyph"  >&#9794;&#9794;(z)/&#9792;&#9792;(y)</span></span>
		StringBuffer b = new StringBuffer();
		b.append("<span class='l4'>");
		b.append(genderSymbols(recordings));
		b.append("</span>");
		System.out.println(b.toString());
	}

	public void endDocument() {
		System.out.println("</table></body>\n</html>");
	}
	
	/**
	 * The order of replacements matters: plurals go before singulars and female before male,
	 * because "[Mm]ale" would also match inside "female" and "females". For example, with
	 * printSymbols false, "Males and females" first turns "females" into FF and then "Males" into
	 * MM, giving MM + " and " + FF.
	 */
	protected String genderSymbols(String title) {
		if (printSymbols) {
			String s = title.replaceAll("[Ff]emales",FFP);
			s = s.replaceAll("[Ff]emale",FP);
			s = s.replaceAll("[Mm]ales",MMP);
			s = s.replaceAll("[Mm]ale",MP);
			return s;
		}
		else {
			String s = title.replaceAll("[Ff]emales",FF);
			s = s.replaceAll("[Ff]emale",F);
			s = s.replaceAll("[Mm]ales",MM);
			s = s.replaceAll("[Mm]ale",M);
			return s;
		}
	}
}
