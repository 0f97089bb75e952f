/*
 * Builds an HTML page inside a caller-owned StringBuffer, laid out as a table of styled text
 * spans. Calls must run in order: startDocument writes the style sheet and opens the body and
 * table, then any mix of appendTitle, append and br, then endDocument closes the table and
 * document. The CSS classes l1 to l4 match the level numbers passed to append, and level 4 text
 * has gender words replaced with glyph spans.
 */
package com.welmelix.quabevik.tools.library;

/**
 * Helper class for generating HTML pages.
 */
public class HtmlHelper {
    /**
     * The M, MM, F and FF constants wrap their characters in the glyph class so they use that
     * class's font.
     */
    public static final String M = "<span class='glyph'>&#9794;</span>";
    public static final String MM = "<span class='glyph'>&#9794;&#9794;</span>";
    public static final String F = "<span class='glyph'>&#9792;</span>";
    public static final String FF = "<span class='glyph'>&#9792;&#9792;</span>";
    /**
     * Append the document header.
     */
    public static void startDocument(StringBuffer b) {         
        b.append("<html>").append("\n");
        b.append("<head>").append("\n");
        b.append("<style>").append("\n");
        b.append(".title {color: #000000; font-family: Trade Gothic Condensed, Arial Narrow; font-size: 12pt; font-weight: bold; text-decoration: none; padding-left: 1px; padding-right: 1px; }").append("\n");
        b.append(".l1 {color: #ffffff; font-family: Trade Gothic Condensed, Arial Narrow; font-size: 11pt; font-weight: bold; text-transform: uppercase; text-decoration: none; background-color: #00a000; padding-left: 1px; padding-right: 1px; }").append("\n");
        b.append(".l2 {color: #00a000;  font-family: Trade Gothic Condensed, Arial Narrow; font-size: 11pt;  font-weight: bold;  padding-left: 5px; }").append("\n");
        b.append(".l3 {color: #00a000; font-family: Trade Gothic Condensed, Arial Narrow;  font-size: 11pt;  font-weight: normal;  font-style: italic;  padding-left: 25px; }").append("\n");
        b.append(".l4 {color: #111111;  font-family: Trade Gothic Condensed, Arial Narrow;  font-size: 11pt;  font-weight: normal;  font-style: italic;  padding-left: 0px; }").append("\n");
        b.append(".glyph {font-family: Linotype Heureka, Arial Narrow; }").append("\n");
        b.append("</style>").append("\n");
        b.append("</head>").append("\n");
        b.append("<body>").append("\n");
        b.append("<table cellpadding=0 cellspacing=0>").append("\n\n");
    }
    
    /**
     * Append a text string.
     * @param level
     * @param s
     */
    public static void append(StringBuffer b, int level, boolean needsBreak, String s) {
        // Level 1 text starts a new row and opens a second cell for the text that follows; other
        // levels end with a line break only when needsBreak is set.
        String display = (level == 4) ? genderSymbols(s) : s;
        if(level == 1) {
            b.append("</td></tr><tr><td valign=top>");
        }
        b.append("<span class='l").append(level).append("'>").append(display).append("</span>");
        if(level == 1) {
            b.append("</td><td valign=top>");
        }
        else if(needsBreak) {
            b.append("<br>\n"); 
        }
    }
    
    /**
     * Append a text string that is the title.
     * @param title
     */
    public static void appendTitle(StringBuffer b, String title) {
        // The title cell spans four columns, so it stretches across the rows the level entries
        // create.
        b.append("<tr><td align=center colspan=4><span class='title'>").append(title).append("</span></center><br><br>");        
    }
    
    public static void br(StringBuffer b) {
        b.append("<br>\n"); 
    }
    
    /**
     * Close out the document.
     */
    public static void endDocument(StringBuffer b) {        
        b.append("\n</table>").append("</body>").append("\n</html>").append("\n");        
    }
    
    protected static String genderSymbols(String title) {
        // Plural and female forms are replaced first. Otherwise "male" inside "female" or "males"
        // would be caught early: "Females and males" becomes FF, " and ", then MM.
        String s = title.replaceAll("[Ff]emales", FF);
        s = s.replaceAll("[Ff]emale", F);
        s = s.replaceAll("[Mm]ales", MM);
        s = s.replaceAll("[Mm]ale", M);
        return s;
    }
}
