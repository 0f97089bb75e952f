/*
 * Downloads bird guide web pages as lines of text, pulls single fields out of the raw HTML by
 * plain substring search between marker strings, and writes a species' picture and a plain-text
 * summary to local files. The two find overloads do the extraction: each field getter supplies an
 * identifier, a start marker and a stop marker, and the array overload returns the first line that
 * yields a match. A second path, findText through stripText, fix and getKeyword, walks the page
 * from a trigger line, removes simple tags, drops lines holding div, anchor or comment markup, and
 * puts a colon after section keywords. A static map, filled once at class load, links display
 * titles to page URIs for getImageUri(String). main runs the whole flow for a fixed list of pages
 * and pauses between them.
 */
package com.welmelix.quabevik.tools.library;

import com.welmelix.quabevik.Resources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members, so callers never need an instance; the one piece of shared state is
 * the title-to-URI map filled during class initialization. The methods fall into two layers:
 * stream, file and URL helpers that move bytes or lines, and page-scraping helpers that take the
 * String[] produced by get and return pieces of it. The scraping helpers keep no state between
 * calls, so they can run in any order on the same line array, as main does.
 */
public class BirdData {

    /**
     * Keys are display titles and values are page URI strings, both held as plain Object in this
     * raw map, which is why getImageUri(String) casts the lookup result. The map is written by
     * put, whose calls in the static initializer run once when the class is loaded, and read by
     * getImageUri(String). Lookups use String.equals, so a title must match exactly, including
     * case, apostrophes and hyphens: "Abert's Towhee" finds an entry while "Aberts Towhee" gets
     * null. A second put for a title replaces the URI stored earlier.
     */
    private static Map uris = new HashMap();

    /**
     * Copies bytes until the source reports end of stream, moving at most 1024 bytes per read.
     * Neither stream is closed here; the caller owns both and closes them, as copy(File, File) and
     * getImage do. The final flush pushes bytes held by a buffered wrapper, such as the
     * BufferedOutputStream from copy(File, File), on to the sink. An empty input writes nothing
     * but still flushes. An IOException from either side propagates at once, leaving whatever was
     * already written in place.
     */
    public static void copy(InputStream in, OutputStream out)
                throws IOException {
        byte[] buffer = new byte[1024];
        // The read is made once before the loop and again at its end, so the -1 end-of-stream
        // value is tested before it can reach write. Only len bytes are written per pass: after a
        // full 1024-byte read, a short read of 300 bytes writes buffer[0..299] and ignores the
        // older bytes still sitting in the rest of the array.
        int len = in.read(buffer);
        while(len >= 0) {
            out.write(buffer, 0, len);
            len = in.read(buffer);
        }
        out.flush();
    }

    /**
     * Line-based form of the copy: readLine strips each line terminator and println appends the
     * writer's own line separator, so input with "\r\n" endings comes out with the platform
     * separator, and a last line with no terminator gains one. readLine returns null only at end
     * of input, so an empty reader writes nothing. This overload neither flushes nor closes out;
     * the caller does both. PrintWriter reports write errors through checkError instead of
     * throwing, so only failures on the reading side surface as IOException.
     */
    public static void copy(BufferedReader in, PrintWriter out)
                throws IOException {
        String line = in.readLine();
        while(line != null) {
            out.println(line);
            line = in.readLine();
        }
    }

    /**
     * Wraps both files in buffered streams and hands the work to copy(InputStream, OutputStream).
     * The destination is opened first, and opening a FileOutputStream creates or truncates the
     * file, so when from cannot be opened the FileNotFoundException arrives after to already
     * exists with zero length. An existing destination is replaced, not appended to.
     */
    public static void copy(File from, File to)
                throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(to));
        InputStream in = new BufferedInputStream(new FileInputStream(from));
        copy(in, out);
        out.flush();
        // Closing a buffered wrapper also closes the file stream inside it; the output side is
        // closed before the input side, and that close writes any bytes still held in its buffer.
        out.close();
        in.close();
    }

    /**
     * Reads a text stream into an array with one element per line, in input order, without line
     * terminators. Bytes are decoded with the platform default charset because no charset is given
     * to InputStreamReader, so non-ASCII text reads correctly only when the page uses that
     * charset. Worked example: input "a\n\nb" yields {"a", "", "b"}; an empty stream yields a
     * zero-length array, which find and findText treat as having no match. The reader is left
     * open, so closing the stream is up to the caller.
     */
    public static String[] readLines(InputStream in)
                throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        List list = new ArrayList();
        String line = reader.readLine();
        while(line != null) {
            list.add(line);
            line = reader.readLine();
        }
        // Passing an array of exactly list.size() lets toArray fill it in place instead of
        // allocating a new one, so the returned array is the one built here and holds Strings even
        // though the List is raw.
        String[] lines = new String[list.size()];
        list.toArray(lines);
        return(lines);
    }

    /**
     * Saves the resource at uri byte for byte into the local file name, which is resolved against
     * the working directory when relative; main passes the scientific name plus ".jpg". The local
     * file is opened, and so created or truncated, before the URL is parsed or connected, so a bad
     * or unreachable uri leaves an empty file of that name. Both streams are closed after the
     * copy, the file first.
     */
    public static void getImage(String uri, String name)
                throws IOException {
        OutputStream out = new FileOutputStream(name);
        URL url = new URL(uri);
        InputStream in = url.openStream();
        copy(in, out);
        out.close();
        in.close();
    }

    /**
     * Fetches the page at uri and returns its lines through readLines, holding the whole body in
     * memory. A malformed uri throws MalformedURLException, which is a subclass of IOException, so
     * callers handle a single declared type for both bad addresses and network errors. The
     * returned array is the input for the page-scraping methods: getName, getScientificName,
     * getTaxonomy, getImageUri(String[]) and, through saveText, findText.
     */
    public static String[] get(String uri)
                throws IOException {
        URL url = new URL(uri);
        InputStream in = url.openStream();
        String[] lines = readLines(in);
        return(lines);
    }

    /**
     * Takes the first line containing the marker, then the text after the first ":" at or after
     * that marker, up to the next "-->", and trims it. Worked example: the line "<!-- BEGIN
     * FORMAT_SPECIES_ACCT: Dunlin -->" gives " Dunlin " from find and "Dunlin" after trim. When no
     * line has all three markers, find returns null and the trim call throws NullPointerException,
     * which in main ends the loop through its catch.
     */
    public static String getName(String[] lines) {
        return(find(lines, "BEGIN FORMAT_SPECIES_ACCT", ":", false, "-->", false).trim());
    }

    /**
     * Both flags are true, so the result starts with "http" and ends with ".jpg" itself; for a
     * line "popZoom('<address>.jpg')" whose address begins with "http", the quote and parentheses
     * are left out and only the address remains. The first "http" after "popZoom" on a line is
     * used, so a line holding a second link before the picture would return a longer span. Returns
     * null when no line contains the marker, "http" after it and ".jpg" after that.
     */
    public static String getImageUri(String[] lines) {
        return(find(lines, "popZoom", "http", true, ".jpg", true));
    }

    /**
     * Finds the first line naming "sciname", skips to the first ">" after it and stops at "</td>".
     * Worked example: "<td class=\"sciname\">Calidris alpina</td>" gives "Calidris alpina". The
     * result is not trimmed, and main uses it directly as the base of the image and text file
     * names, so surrounding spaces would end up in those names. Returns null when the markers are
     * absent.
     */
    public static String getScientificName(String[] lines) {
        return(find(lines, "sciname", ">", false, "</td>", false));
    }

    public static String getTaxonomy(String[] lines) {
        // The start marker "Order" is excluded by find, so the word is put back in front here.
        // Worked example: "<td width=\"70%\" valign=\"top\">Order: Charadriiformes</td>" gives ":
        // Charadriiformes" from find and "Order: Charadriiformes" here. When find returns null,
        // string concatenation turns it into the text "Ordernull" rather than throwing. Any markup
        // between "Order" and "</td>" is kept as it stands.
        return("Order" + find(lines, "<td width=\"70%\" valign=\"top\">", "Order", false, "</td>", false));
    }

    public static String find(String[] lines, String identifier, String start, boolean includeStart,
                String stop, boolean includeStop) {
        for (int i = 0; i < lines.length; ++i) {
            // Each line is searched on its own, so a start marker on one line and its stop marker
            // on the next never form a match; the first line in array order that holds all three
            // markers wins and later lines are not read. An empty array, or one with no matching
            // line, gives null.
            String s = find(lines[i], identifier, start, includeStart, stop, includeStop);
            if (s!= null) {
                return(s);
            }
        }
        return(null);
    }

    /**
     * Writes a plain-text summary to fname, replacing any existing file: first "name(sciname)"
     * with no space before the parenthesis, for example "Dunlin(Calidris alpina)", then the
     * taxonomy line, a blank line, and the section text from findText. FileWriter encodes with the
     * platform default charset. Null name or sciname appear as the text "null" through string
     * concatenation. The writer is closed, and so flushed, at the end; PrintWriter does not throw
     * on write errors, so only opening the file can raise IOException.
     */
    public static void saveText(String[] lines, String name, String sciname, String taxonomy, String fname)
                throws IOException {
        PrintWriter out = new PrintWriter(new FileWriter(fname));
        out.println(name + "(" + sciname + ")");
        out.println(taxonomy);
        out.println("");
        // The trigger is the start of the page's menu list and the stop is the heading that begins
        // the sources section, so the text is what lies between the end of that menu list and that
        // heading. findText ends each kept line with "\n", and println adds one more separator
        // after the last one.
        out.println(findText(lines, "<h5>Menu</h5><ol>", "<h2>Sources used to construct this page:</h2>"));
        out.close();
    }

    // Collects the stripped text after the first "</ol>" that follows the trigger line, up to the stop marker.
    public static String findText(String[] lines, String trigger, String stop) {
        // Set at the first line containing the trigger and never cleared. Because of the else-if
        // chain, the trigger line itself is not also tested for "</ol>", so a trigger and "</ol>"
        // on the same line do not open the text; a later line with "</ol>" is needed.
        boolean foundTrigger = false;
        // Once true, each following line is treated as text, but the "</ol>" test still comes
        // first in the chain: any later line containing "</ol>" matches that branch again and is
        // skipped, not added to the text. Lines before the trigger are ignored entirely, even if
        // they contain "</ol>".
        boolean foundStart = false;
        // Collects kept lines, each followed by "\n"; it is returned as it stands, so an empty
        // buffer gives "" rather than null.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            if (!foundTrigger && (lines[i].indexOf(trigger) != -1)) {
                foundTrigger = true;
            }
            else if (foundTrigger  && (lines[i].indexOf("</ol>") != -1)) {
                foundStart = true;
            }
            else if (foundStart) {
                String line = lines[i];
                // A line holding the stop marker is cut just before it, so text on the same line
                // ahead of the marker is still kept. Worked example: "More <h2>Sources used to
                // construct this page:</h2>" is cut to "More " and stripText turns that into
                // "More".
                int j = line.indexOf(stop);
                if (j != -1) {
                    line = line.substring(0, j);
                }
                // stripText returns null for lines containing div, anchor or comment markup, and
                // those lines are dropped here.
                String txt = stripText(line);
                // Lines that are empty after tag removal and trimming, such as a line holding only
                // "<p>", are skipped, so the output has no blank lines from the page.
                if (txt != null && !txt.equals("")) {
                    b.append(txt + "\n");
                }
                // Returning only after the cut-down stop line has been processed keeps its leading
                // text. Full trace: lines "<h5>Menu</h5><ol>", "<li>x</li></ol>", "<p>Description
                // Long bill</p>", "<div>ad</div>", "More <h2>Sources used to construct this
                // page:</h2>" give the trigger, then the start, then "Description: Long bill",
                // then nothing for the div line, then "More", so the result is "Description: Long
                // bill\nMore\n".
                if (j != -1) {
                    return(b.toString());
                }
            }
        }
        // Reached when the stop marker never appears: everything kept after the start is returned.
        // When the trigger or the following "</ol>" line is missing, nothing was kept and the
        // result is "".
        return(b.toString());
    }

    /**
     * Removes the listed tags only in their exact lowercase, attribute-free forms; replaceAll
     * treats its first argument as a regular expression, but these patterns contain no special
     * characters, so each one matches literally. A tag such as "<p class=\"x\">" or "<P>" is left
     * in place. The rejection tests run after removal, so they see what remains. Worked example:
     * "<li><b>Range</b> Coastal</li>" becomes "Range Coastal", which fix turns into "Range:
     * Coastal".
     */
    public static String stripText(String line) {
        line = line.replaceAll("<p>", "");
        line = line.replaceAll("</p>", "");
        line = line.replaceAll("<li>", "");
        line = line.replaceAll("</li>", "");
        line = line.replaceAll("<b>", "");
        line = line.replaceAll("</b>", "");
        line = line.replaceAll("<ul>", "");
        line = line.replaceAll("</ul>", "");
        line = line.replaceAll("<ol>", "");
        line = line.replaceAll("</ol>", "");
        line = line.replaceAll("<br>", "");
        line = line.replaceAll("<br />", "");
        line = line.replaceAll("<h2>", "");
        line = line.replaceAll("</h2>", "");
        line = line.replaceAll("<h3>", "");
        line = line.replaceAll("</h3>", "");
        // The test looks for "<div", so a line with only a closing "</div>" passes, since that
        // text holds "</div" and not "<div". Any other tag starting with "div" also causes
        // rejection.
        if (line.indexOf("<div") != -1) {
            return(null);
        }
        // "<a" is a prefix test, so any tag whose name starts with "a", such as "<abbr", also
        // rejects the line; a closing "</a>" alone does not match.
        if (line.indexOf("<a") != -1) {
            return(null);
        }
        // Rejects lines holding the start of an HTML comment; a line with only the closing "-->"
        // is kept.
        if (line.indexOf("<!--") != -1) {
            return(null);
        }
        // Trimming comes before fix, so the keyword search and the colon insertion work on the
        // text without surrounding spaces.
        return(fix(line.trim()));
    }

    /**
     * Puts a colon straight after the first occurrence of the keyword chosen by getKeyword and
     * leaves the rest of the string as it was. Worked example: "Cool Facts The bird dives" gives
     * keyword "Cool Facts" at index 0 and becomes "Cool Facts: The bird dives". The keyword may
     * sit anywhere in the line, so "seen in the Range of" becomes "seen in the Range: of". A line
     * already reading "Range:" becomes "Range::". A string with no keyword is returned unchanged.
     */
    public static String fix(String s) {
        String keyword = getKeyword(s);
        if (keyword != null) {
            int i = s.indexOf(keyword);
            if (i != -1) {
                // The string is rebuilt from three parts: the text before index i, the keyword
                // plus ":", and the text after the keyword. With "Habitat Marsh", i is 0 and the
                // keyword length is 7, so the parts are "", "Habitat:" and " Marsh", giving
                // "Habitat: Marsh".
                s = s.substring(0, i) + keyword + ":" +
                        s.substring(i + keyword.length());
            }
        }
        return(s);
    }

    /**
     * Returns the first label in this fixed order that appears anywhere in s, matching case
     * exactly, or null when none does. The order decides overlaps: "Cool Facts" is tested before
     * "Facts", so "Cool Facts" is returned for a line containing it. A line with "Winter Range"
     * returns "Range", which is tested earlier, and fix then places the colon after "Range", still
     * giving "Winter Range:". When a line holds two labels, such as "Facts" and "Similar Species",
     * the one tested first is returned.
     */
    public static String getKeyword(String s) {
        if (s.indexOf("Cool Facts") != -1) {
            return("Cool Facts");
        }
        if (s.indexOf("Description") != -1) {
            return("Description");
        }
        if (s.indexOf("Facts") != -1) {
            return("Facts");
        }
        if (s.indexOf("Similar Species") != -1) {
            return("Similar Species");
        }
        if (s.indexOf("Sound") != -1) {
            return("Sound");
        }
        if (s.indexOf("Range") != -1) {
            return("Range");
        }
        if (s.indexOf("Habitat") != -1) {
            return("Habitat");
        }
        if (s.indexOf("Reproduction") != -1) {
            return("Reproduction");
        }
        if (s.indexOf("Conservation Status") != -1) {
            return("Conservation Status");
        }
        if (s.indexOf("Other Names") != -1) {
            return("Other Names");
        }
        if (s.indexOf("Sex Differences") != -1) {
            return("Sex Differences");
        }
        if (s.indexOf("Immature") != -1) {
            return("Immature");
        }
        if (s.indexOf("Summer Range") != -1) {
            return("Summer Range");
        }
        if (s.indexOf("Winter Range") != -1) {
            return("Winter Range");
        }
        return(null);
    }

    /**
     * Finds identifier, then start at or after it, then stop at or after the start position, and
     * returns the text between, with each marker kept or left out according to its flag. Worked
     * example with identifier "sciname", start ">" excluded, stop "</td>" excluded, on "a sciname
     * b>Dunlin</td>": identifier at 2, ">" at 11, moved to 12, "</td>" at 18, so substring(12, 18)
     * returns "Dunlin". A null line or marker throws NullPointerException, and an empty identifier
     * matches at index 0.
     */
    public static String find(String line, String identifier, String start, boolean includeStart,
                String stop, boolean includeStop) {
        int i = line.indexOf(identifier);
        if (i != -1) {
            // The start search begins at the identifier's own index, not after it, so the
            // identifier's characters are candidates: with identifier "sciname" and start "n", j
            // is the "n" inside "sciname".
            int j = line.indexOf(start, i);
            if (j != -1) {
                if (!includeStart) {
                    // Skipping an excluded start moves j past the marker, by 1 for ">" and by 5
                    // for "Order", so the result begins right after it.
                    j += start.length();
                }
                // The stop search begins at j, so when the start is included its own text is
                // searched too and a stop marker found inside it would end the match there; for
                // "http" and ".jpg" there is no overlap.
                int k = line.indexOf(stop, j);
                if (k != -1) {
                    if (includeStop) {
                        // Including the stop extends k by the marker's length, 4 for ".jpg", so
                        // the returned text ends with the marker.
                        k += stop.length();
                    }
                    // When the stop marker begins right at j, j equals k and the result is "", not
                    // null: "sciname\"></td>" gives an empty scientific name.
                    return(line.substring(j, k));
                }
            }
        }
        // Null means the identifier, the start after it, or the stop after that is missing on this
        // line; the array overload then moves on to the next line.
        return(null);
    }

    /**
     * Looks the title up in the static map and, on a hit, fetches that page and returns the first
     * image address on it through getImageUri(String[]). The address is null when the page has no
     * matching popZoom line, and also when the title is absent, so a null return alone does not
     * tell the two cases apart; only the absent title is logged. Network and URL failures
     * propagate as IOException.
     */
    public static String getImageUri(String title) throws IOException {
        String uri = (String) uris.get(title);
        if (uri != null) {
            String[] lines = get(uri);
            return(getImageUri(lines));
        }
        // The log message holds the title as given, so a near miss such as a missing apostrophe
        // shows up there.
        Resources.log(title + " not found.");
        return(null);
    }

    // The third argument is accepted but not stored.
    public static void put(String title, String uri, String x) {
        // HashMap.put replaces any earlier URI for the same title and returns it, and that
        // returned value is dropped here.
        uris.put(title, uri);
    }

    static {
        // Runs once, when the class is first initialized and before any of its static methods can
        // use the map. Each URI follows one pattern seen across these entries: the title with
        // spaces turned into underscores and apostrophes removed, plus ".html". Worked example:
        // "Abert's Towhee" becomes "Aberts_Towhee.html". Entries are listed alphabetically, but
        // HashMap keeps no order, so lookup depends only on the exact key.
        put("Abert's Towhee", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Aberts_Towhee.html", "Abert's Towhee");
        put("Acadian Flycatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Acadian_Flycatcher.html", "Acadian Flycatcher");
        put("Acorn Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Acorn_Woodpecker.html", "Acorn Woodpecker");
        put("Alder Flycatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Alder_Flycatcher.html", "Alder Flycatcher");
        put("Allen's Hummingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Allens_Hummingbird.html", "Allen's Hummingbird");
        put("Altamira Oriole", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Altamira_Oriole.html", "Altamira Oriole");
        put("American Avocet", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Avocet.html", "American Avocet");
        put("American Bittern", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Bittern.html", "American Bittern");
        put("American Black Duck", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Black_Duck.html", "American Black Duck");
        put("American Coot", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Coot.html", "American Coot");
        put("American Crow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Crow.html", "American Crow");
        put("American Dipper", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Dipper.html", "American Dipper");
        // Hyphens in the title stay in the URI and only the space becomes an underscore: "American
        // Golden-Plover" becomes "American_Golden-Plover.html".
        put("American Golden-Plover", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Golden-Plover.html", "American Golden-Plover");
        put("American Goldfinch", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Goldfinch.html", "American Goldfinch");
        put("American Kestrel", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Kestrel.html", "American Kestrel");
        put("American Oystercatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Oystercatcher.html", "American Oystercatcher");
        put("American Pipit", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Pipit.html", "American Pipit");
        put("American Redstart", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Redstart.html", "American Redstart");
        put("American Robin", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Robin.html", "American Robin");
        put("American Three-toed Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Three-toed_Woodpecker.html", "American Three-toed Woodpecker");
        put("American Tree Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Tree_Sparrow.html", "American Tree Sparrow");
        put("American White Pelican", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_White_Pelican.html", "American White Pelican");
        put("American Wigeon", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Wigeon.html", "American Wigeon");
        put("American Woodcock", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Woodcock.html", "American Woodcock");
        put("Ancient Murrelet", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Ancient_Murrelet.html", "Ancient Murrelet");
        put("Anhinga", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Anhinga.html", "Anhinga");
        put("Anna's Hummingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Annas_Hummingbird.html", "Anna's Hummingbird");
        put("Arctic Tern", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Arctic_Tern.html", "Arctic Tern");
        put("Arctic Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Arctic_Warbler.html", "Arctic Warbler");
        put("Arizona Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Arizona_Woodpecker.html", "Arizona Woodpecker");
        put("Ash-throated Flycatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Ash-throated_Flycatcher.html", "Ash-throated Flycatcher");
        put("Atlantic Puffin", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Atlantic_Puffin.html", "Atlantic Puffin");
        put("Audubon's Oriole", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Audubons_Oriole.html", "Audubon's Oriole");
        put("Baird's Sandpiper", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bairds_Sandpiper.html", "Baird's Sandpiper");
        put("Baird's Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bairds_Sparrow.html", "Baird's Sparrow");
        put("Bald Eagle", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bald_Eagle.html", "Bald Eagle");
        put("Baltimore Oriole", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Baltimore_Oriole.html", "Baltimore Oriole");
        put("Band-tailed Pigeon", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Band-tailed_Pigeon.html", "Band-tailed Pigeon");
        put("Bank Swallow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bank_Swallow.html", "Bank Swallow");
        put("Barn Owl", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Barn_Owl.html", "Barn Owl");
        put("Barn Swallow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Barn_Swallow.html", "Barn Swallow");
        put("Barred Owl", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Barred_Owl.html", "Barred Owl");
        put("Barrow's Goldeneye", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Barrows_Goldeneye.html", "Barrow's Goldeneye");
        put("Bay-breasted Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bay-breasted_Warbler.html", "Bay-breasted Warbler");
        put("Bell's Vireo", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bells_Vireo.html", "Bell's Vireo");
        put("Belted Kingfisher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Belted_Kingfisher.html", "Belted Kingfisher");
        put("Bendire's Thrasher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bendires_Thrasher.html", "Bendire's Thrasher");
        put("Bewick's Wren", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bewicks_Wren.html", "Bewick's Wren");
        put("Bicknell's Thrush", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bicknells_Thrush.html", "Bicknell's Thrush");
        put("Black Guillemot", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black_Guillemot.html", "Black Guillemot");
        put("Black Oystercatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black_Oystercatcher.html", "Black Oystercatcher");
        put("Black Phoebe", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black_Phoebe.html", "Black Phoebe");
        put("Black Rail", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black_Rail.html", "Black Rail");
        put("Black Rosy-Finch", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black_Rosy-Finch.html", "Black Rosy-Finch");
        put("Black Scoter", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black_Scoter.html", "Black Scoter");
        put("Black Skimmer", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black_Skimmer.html", "Black Skimmer");
        put("Black Tern", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black_Tern.html", "Black Tern");
        put("Black Turnstone", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black_Turnstone.html", "Black Turnstone");
        put("Black Vulture", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black_Vulture.html", "Black Vulture");
        put("Black-and-white Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-and-white_Warbler.html", "Black-and-white Warbler");
        put("Black-backed Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-backed_Woodpecker.html", "Black-backed Woodpecker");
        put("Black-bellied Plover", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-bellied_Plover.html", "Black-bellied Plover");
        // A title can hold several hyphens and spaces at once: "Black-bellied Whistling-Duck"
        // keeps both hyphens and turns its one space into an underscore, giving
        // "Black-bellied_Whistling-Duck.html".
        put("Black-bellied Whistling-Duck", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-bellied_Whistling-Duck.html", "Black-bellied Whistling-Duck");
        put("Black-billed Cuckoo", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-billed_Cuckoo.html", "Black-billed Cuckoo");
        put("Black-billed Magpie", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-billed_Magpie.html", "Black-billed Magpie");
        put("Black-capped Chickadee", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-capped_Chickadee.html", "Black-capped Chickadee");
        put("Black-capped Vireo", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-capped_Vireo.html", "Black-capped Vireo");
        put("Black-chinned Hummingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-chinned_Hummingbird.html", "Black-chinned Hummingbird");
        put("Black-crested Titmouse", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-crested_Titmouse.html", "Black-crested Titmouse");
        put("Black-crowned Night-Heron", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-crowned_Night-Heron.html", "Black-crowned Night-Heron");
        put("Black-footed Albatross", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-footed_Albatross.html", "Black-footed Albatross");
        put("Black-headed Grosbeak", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-headed_Grosbeak.html", "Black-headed Grosbeak");
        put("Black-headed Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-headed_Gull.html", "Black-headed Gull");
        put("Black-legged Kittiwake", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-legged_Kittiwake.html", "Black-legged Kittiwake");
        put("Black-necked Stilt", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-necked_Stilt.html", "Black-necked Stilt");
        put("Black-throated Blue Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-throated_Blue_Warbler.html", "Black-throated Blue Warbler");
        put("Black-throated Gray Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-throated_Gray_Warbler.html", "Black-throated Gray Warbler");
        put("Black-throated Green Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-throated_Green_Warbler.html", "Black-throated Green Warbler");
        put("Black-throated Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-throated_Sparrow.html", "Black-throated Sparrow");
        put("Black-whiskered Vireo", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-whiskered_Vireo.html", "Black-whiskered Vireo");
        put("Blackburnian Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Blackburnian_Warbler.html", "Blackburnian Warbler");
        put("Blackpoll Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Blackpoll_Warbler.html", "Blackpoll Warbler");
        put("Blue Grosbeak", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Blue_Grosbeak.html", "Blue Grosbeak");
        put("Blue Grouse", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Blue_Grouse.html", "Blue Grouse");
        put("Blue Jay", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Blue_Jay.html", "Blue Jay");
        put("Blue-footed Booby", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Blue-footed_Booby.html", "Blue-footed Booby");
        put("Blue-gray Gnatcatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Blue-gray_Gnatcatcher.html", "Blue-gray Gnatcatcher");
        put("Blue-headed Vireo", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Blue-headed_Vireo.html", "Blue-headed Vireo");
        put("Blue-throated Hummingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Blue-throated_Hummingbird.html", "Blue-throated Hummingbird");
        put("Blue-winged Teal", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Blue-winged_Teal.html", "Blue-winged Teal");
        put("Blue-winged Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Blue-winged_Warbler.html", "Blue-winged Warbler");
        put("Bluethroat", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bluethroat.html", "Bluethroat");
        put("Boat-tailed Grackle", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Boat-tailed_Grackle.html", "Boat-tailed Grackle");
        put("Bobolink", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bobolink.html", "Bobolink");
        put("Bohemian Waxwing", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bohemian_Waxwing.html", "Bohemian Waxwing");
        put("Bonaparte's Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bonapartes_Gull.html", "Bonaparte's Gull");
        put("Boreal Chickadee", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Boreal_Chickadee.html", "Boreal Chickadee");
        put("Boreal Owl", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Boreal_Owl.html", "Boreal Owl");
        put("Botteri's Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Botteris_Sparrow.html", "Botteri's Sparrow");
        put("Brandt's Cormorant", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Brandts_Cormorant.html", "Brandt's Cormorant");
        put("Brant", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Brant.html", "Brant");
        put("Brewer's Blackbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Brewers_Blackbird.html", "Brewer's Blackbird");
        put("Bridled Titmouse", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bridled_Titmouse.html", "Bridled Titmouse");
        put("Broad-billed Hummingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Broad-billed_Hummingbird.html", "Broad-billed Hummingbird");
        put("Broad-tailed Hummingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Broad-tailed_Hummingbird.html", "Broad-tailed Hummingbird");
        put("Broad-winged Hawk", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Broad-winged_Hawk.html", "Broad-winged Hawk");
        put("Bronzed Cowbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bronzed_Cowbird.html", "Bronzed Cowbird");
        put("Brown Booby", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Brown_Booby.html", "Brown Booby");
        put("Brown Creeper", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Brown_Creeper.html", "Brown Creeper");
        put("Brown Pelican", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Brown_Pelican.html", "Brown Pelican");
        put("Brown Thrasher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Brown_Thrasher.html", "Brown Thrasher");
        put("Brown-capped Rosy-Finch", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Brown-capped_Rosy-Finch.html", "Brown-capped Rosy-Finch");
        put("Brown-headed Cowbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Brown-headed_Cowbird.html", "Brown-headed Cowbird");
        put("Brown-headed Nuthatch", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Brown-headed_Nuthatch.html", "Brown-headed Nuthatch");
        put("Buff-bellied Hummingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Buff-bellied_Hummingbird.html", "Buff-bellied Hummingbird");
        put("Buff-breasted Flycatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Buff-breasted_Flycatcher.html", "Buff-breasted Flycatcher");
        put("Buff-breasted Sandpiper", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Buff-breasted_Sandpiper.html", "Buff-breasted Sandpiper");
        put("Bufflehead", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bufflehead.html", "Bufflehead");
        put("Bullock's Oriole", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bullocks_Oriole.html", "Bullock's Oriole");
        put("Burrowing Owl", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Burrowing_Owl.html", "Burrowing Owl");
        put("Bushtit", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Bushtit.html", "Bushtit");
        put("Cackling Goose", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Cackling_Goose.html", "Cackling Goose");
        put("Cactus Wren", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Cactus_Wren.html", "Cactus Wren");
        put("California Condor", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/California_Condor.html", "California Condor");
        put("California Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/California_Gull.html", "California Gull");
        put("California Quail", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/California_Quail.html", "California Quail");
        put("California Thrasher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/California_Thrasher.html", "California Thrasher");
        put("California Towhee", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/California_Towhee.html", "California Towhee");
        put("Calliope Hummingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Calliope_Hummingbird.html", "Calliope Hummingbird");
        put("Canada Goose", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Canada_Goose.html", "Canada Goose");
        put("Canada Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Canada_Warbler.html", "Canada Warbler");
        put("Canvasback", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Canvasback.html", "Canvasback");
        put("Canyon Wren", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Canyon_Wren.html", "Canyon Wren");
        put("Cape May Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Cape_May_Warbler.html", "Cape May Warbler");
        put("Carolina Chickadee", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Carolina_Chickadee.html", "Carolina Chickadee");
        put("Carolina Wren", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Carolina_Wren.html", "Carolina Wren");
        put("Caspian Tern", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Caspian_Tern.html", "Caspian Tern");
        put("Cassin's Auklet", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Cassins_Auklet.html", "Cassin's Auklet");
        put("Cassin's Finch", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Cassins_Finch.html", "Cassin's Finch");
        put("Cassin's Kingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Cassins_Kingbird.html", "Cassin's Kingbird");
        put("Cassin's Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Cassins_Sparrow.html", "Cassin's Sparrow");
        put("Cassin's Vireo", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Cassins_Vireo.html", "Cassin's Vireo");
        put("Cattle Egret", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Cattle_Egret.html", "Cattle Egret");
        put("Cave Swallow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Cave_Swallow.html", "Cave Swallow");
        put("Cedar Waxwing", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Cedar_Waxwing.html", "Cedar Waxwing");
        put("Cerulean Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Cerulean_Warbler.html", "Cerulean Warbler");
        put("Chestnut-backed Chickadee", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Chestnut-backed_Chickadee.html", "Chestnut-backed Chickadee");
        put("Chestnut-collared Longspur", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Chestnut-collared_Longspur.html", "Chestnut-collared Longspur");
        put("Chestnut-sided Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Chestnut-sided_Warbler.html", "Chestnut-sided Warbler");
        put("Chihuahuan Raven", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Chihuahuan_Raven.html", "Chihuahuan Raven");
        put("Chimney Swift", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Chimney_Swift.html", "Chimney Swift");
        put("Chipping Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Chipping_Sparrow.html", "Chipping Sparrow");
        // An apostrophe inside a hyphenated title is dropped as well: "Chuck-will's-widow" becomes
        // "Chuck-wills-widow.html".
        put("Chuck-will's-widow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Chuck-wills-widow.html", "Chuck-will's-widow");
        put("Chukar", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Chukar.html", "Chukar");
        put("Cinnamon Teal", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Cinnamon_Teal.html", "Cinnamon Teal");
        put("Clapper Rail", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Clapper_Rail.html", "Clapper Rail");
        put("Clark's Grebe", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Clarks_Grebe.html", "Clark's Grebe");
        put("Clark's Nutcracker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Clarks_Nutcracker.html", "Clark's Nutcracker");
        put("Cliff Swallow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Cliff_Swallow.html", "Cliff Swallow");
        put("Common Eider", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Common_Eider.html", "Common Eider");
        put("Common Goldeneye", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Common_Goldeneye.html", "Common Goldeneye");
        put("Common Grackle", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Common_Grackle.html", "Common Grackle");
        put("Common Ground-Dove", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Common_Ground-Dove.html", "Common Ground-Dove");
        put("Common Loon", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Common_Loon.html", "Common Loon");
        put("Common Merganser", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Common_Merganser.html", "Common Merganser");
        put("Common Moorhen", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Common_Moorhen.html", "Common Moorhen");
        put("Common Murre", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Common_Murre.html", "Common Murre");
        put("Common Nighthawk", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Common_Nighthawk.html", "Common Nighthawk");
        put("Common Pauraque", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Common_Pauraque.html", "Common Pauraque");
        put("Common Poorwill", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Common_Poorwill.html", "Common Poorwill");
        put("Common Raven", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Common_Raven.html", "Common Raven");
        put("Common Redpoll", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Common_Redpoll.html", "Common Redpoll");
        put("Common Tern", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Common_Tern.html", "Common Tern");
        put("Common Yellowthroat", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Common_Yellowthroat.html", "Common Yellowthroat");
        put("Connecticut Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Connecticut_Warbler.html", "Connecticut Warbler");
        put("Cooper's Hawk", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Coopers_Hawk.html", "Cooper's Hawk");
        put("Cordilleran Flycatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Cordilleran_Flycatcher.html", "Cordilleran Flycatcher");
        put("Costa's Hummingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Costas_Hummingbird.html", "Costa's Hummingbird");
        put("Couch's Kingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Couchs_Kingbird.html", "Couch's Kingbird");
        put("Crested Caracara", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Crested_Caracara.html", "Crested Caracara");
        put("Crissal Thrasher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Crissal_Thrasher.html", "Crissal Thrasher");
        put("Curve-billed Thrasher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Curve-billed_Thrasher.html", "Curve-billed Thrasher");
        put("Dark-eyed Junco", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Dark-eyed_Junco.html", "Dark-eyed Junco");
        put("Dickcissel", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Dickcissel.html", "Dickcissel");
        put("Double-crested Cormorant", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Double-crested_Cormorant.html", "Double-crested Cormorant");
        put("Dovekie", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Dovekie.html", "Dovekie");
        put("Downy Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Downy_Woodpecker.html", "Downy Woodpecker");
        put("Dunlin", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Dunlin.html", "Dunlin");
        put("Dusky Flycatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Dusky_Flycatcher.html", "Dusky Flycatcher");
        put("Eared Grebe", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Eared_Grebe.html", "Eared Grebe");
        put("Eastern Bluebird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Eastern_Bluebird.html", "Eastern Bluebird");
        put("Eastern Kingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Eastern_Kingbird.html", "Eastern Kingbird");
        put("Eastern Meadowlark", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Eastern_Meadowlark.html", "Eastern Meadowlark");
        put("Eastern Phoebe", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Eastern_Phoebe.html", "Eastern Phoebe");
        put("Eastern Screech-Owl", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Eastern_Screech-Owl.html", "Eastern Screech-Owl");
        put("Eastern Towhee", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Eastern_Towhee.html", "Eastern Towhee");
        put("Eastern Wood-Pewee", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Eastern_Wood-Pewee.html", "Eastern Wood-Pewee");
        put("Elegant Tern", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Elegant_Tern.html", "Elegant Tern");
        put("Emperor Goose", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Emperor_Goose.html", "Emperor Goose");
        put("Eurasian Collared-Dove", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Eurasian_Collared-Dove.html", "Eurasian Collared-Dove");
        put("Eurasian Tree Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Eurasian_Tree_Sparrow.html", "Eurasian Tree Sparrow");
        put("Eurasian Wigeon", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Eurasian_Wigeon.html", "Eurasian Wigeon");
        put("European Starling", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/European_Starling.html", "European Starling");
        put("Evening Grosbeak", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Evening_Grosbeak.html", "Evening Grosbeak");
        put("Ferruginous Hawk", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Ferruginous_Hawk.html", "Ferruginous Hawk");
        put("Field Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Field_Sparrow.html", "Field Sparrow");
        put("Fish Crow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Fish_Crow.html", "Fish Crow");
        put("Flammulated Owl", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Flammulated_Owl.html", "Flammulated Owl");
        put("Florida Scrub-Jay", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Florida_Scrub-Jay.html", "Florida Scrub-Jay");
        put("Fork-tailed Storm-Petrel", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Fork-tailed_Storm-Petrel.html", "Fork-tailed Storm-Petrel");
        put("Forster's Tern", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Forsters_Tern.html", "Forster's Tern");
        put("Fox Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Fox_Sparrow.html", "Fox Sparrow");
        put("Franklin's Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Franklins_Gull.html", "Franklin's Gull");
        put("Fulvous Whistling-Duck", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Fulvous_Whistling-Duck.html", "Fulvous Whistling-Duck");
        put("Gadwall", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Gadwall.html", "Gadwall");
        put("Gambel's Quail", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Gambels_Quail.html", "Gambel's Quail");
        put("Gila Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Gila_Woodpecker.html", "Gila Woodpecker");
        put("Gilded Flicker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Gilded_Flicker.html", "Gilded Flicker");
        put("Glaucous Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Glaucous_Gull.html", "Glaucous Gull");
        put("Glaucous-winged Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Glaucous-winged_Gull.html", "Glaucous-winged Gull");
        put("Glossy Ibis", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Glossy_Ibis.html", "Glossy Ibis");
        put("Golden Eagle", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Golden_Eagle.html", "Golden Eagle");
        put("Golden-cheeked Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Golden-cheeked_Warbler.html", "Golden-cheeked Warbler");
        put("Golden-crowned Kinglet", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Golden-crowned_Kinglet.html", "Golden-crowned Kinglet");
        put("Golden-crowned Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Golden-crowned_Sparrow.html", "Golden-crowned Sparrow");
        put("Golden-fronted Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Golden-fronted_Woodpecker.html", "Golden-fronted Woodpecker");
        put("Golden-winged Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Golden-winged_Warbler.html", "Golden-winged Warbler");
        put("Grace's Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Graces_Warbler.html", "Grace's Warbler");
        put("Grasshopper Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Grasshopper_Sparrow.html", "Grasshopper Sparrow");
        put("Gray Catbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Gray_Catbird.html", "Gray Catbird");
        put("Gray Flycatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Gray_Flycatcher.html", "Gray Flycatcher");
        put("Gray Jay", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Gray_Jay.html", "Gray Jay");
        put("Gray Partridge", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Gray_Partridge.html", "Gray Partridge");
        put("Gray Vireo", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Gray_Vireo.html", "Gray Vireo");
        put("Gray-cheeked Thrush", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Gray-cheeked_Thrush.html", "Gray-cheeked Thrush");
        put("Gray-crowned Rosy-Finch", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Gray-crowned_Rosy-Finch.html", "Gray-crowned Rosy-Finch");
        put("Great Black-backed Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Great_Black-backed_Gull.html", "Great Black-backed Gull");
        put("Great Blue Heron", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Great_Blue_Heron.html", "Great Blue Heron");
        put("Great Cormorant", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Great_Cormorant.html", "Great Cormorant");
        put("Great Crested Flycatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Great_Crested_Flycatcher.html", "Great Crested Flycatcher");
        put("Great Egret", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Great_Egret.html", "Great Egret");
        put("Great Gray Owl", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Great_Gray_Owl.html", "Great Gray Owl");
        put("Great Horned Owl", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Great_Horned_Owl.html", "Great Horned Owl");
        put("Great-tailed Grackle", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Great-tailed_Grackle.html", "Great-tailed Grackle");
        put("Greater Pewee", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Greater_Pewee.html", "Greater Pewee");
        put("Greater Prairie-Chicken", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Greater_Prairie-Chicken.html", "Greater Prairie-Chicken");
        put("Greater Roadrunner", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Greater_Roadrunner.html", "Greater Roadrunner");
        put("Greater Sage-Grouse", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Greater_Sage-Grouse.html", "Greater Sage-Grouse");
        put("Greater Scaup", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Greater_Scaup.html", "Greater Scaup");
        put("Greater White-fronted Goose", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Greater_White-fronted_Goose.html", "Greater White-fronted Goose");
        put("Greater Yellowlegs", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Greater_Yellowlegs.html", "Greater Yellowlegs");
        put("Green Heron", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Green_Heron.html", "Green Heron");
        put("Green Jay", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Green_Jay.html", "Green Jay");
        put("Green-winged Teal", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Green-winged_Teal.html", "Green-winged Teal");
        put("Groove-billed Ani", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Groove-billed_Ani.html", "Groove-billed Ani");
        put("Gull-billed Tern", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Gull-billed_Tern.html", "Gull-billed Tern");
        put("Gunnison Sage-Grouse", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Gunnison_Sage-Grouse.html", "Gunnison Sage-Grouse");
        put("Gyrfalcon", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Gyrfalcon.html", "Gyrfalcon");
        put("Hairy Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Hairy_Woodpecker.html", "Hairy Woodpecker");
        put("Hammond's Flycatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Hammonds_Flycatcher.html", "Hammond's Flycatcher");
        put("Harlequin Duck", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Harlequin_Duck.html", "Harlequin Duck");
        // Only the apostrophe is removed, so a possessive ending in s keeps both letters:
        // "Harris's Hawk" becomes "Harriss_Hawk.html".
        put("Harris's Hawk", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Harriss_Hawk.html", "Harris's Hawk");
        put("Harris's Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Harriss_Sparrow.html", "Harris's Sparrow");
        put("Heermann's Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Heermanns_Gull.html", "Heermann's Gull");
        put("Henslow's Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Henslows_Sparrow.html", "Henslow's Sparrow");
        put("Hepatic Tanager", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Hepatic_Tanager.html", "Hepatic Tanager");
        put("Hermit Thrush", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Hermit_Thrush.html", "Hermit Thrush");
        put("Hermit Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Hermit_Warbler.html", "Hermit Warbler");
        put("Herring Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Herring_Gull.html", "Herring Gull");
        put("Hoary Redpoll", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Hoary_Redpoll.html", "Hoary Redpoll");
        put("Hooded Merganser", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Hooded_Merganser.html", "Hooded Merganser");
        put("Hooded Oriole", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Hooded_Oriole.html", "Hooded Oriole");
        put("Hooded Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Hooded_Warbler.html", "Hooded Warbler");
        put("Horned Grebe", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Horned_Grebe.html", "Horned Grebe");
        put("Horned Lark", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Horned_Lark.html", "Horned Lark");
        put("Horned Puffin", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Horned_Puffin.html", "Horned Puffin");
        put("House Finch", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/House_Finch.html", "House Finch");
        put("House Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/House_Sparrow.html", "House Sparrow");
        put("House Wren", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/House_Wren.html", "House Wren");
        put("Hudsonian Godwit", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Hudsonian_Godwit.html", "Hudsonian Godwit");
        put("Hutton's Vireo", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Huttons_Vireo.html", "Hutton's Vireo");
        put("Iceland Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Iceland_Gull.html", "Iceland Gull");
        put("Inca Dove", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Inca_Dove.html", "Inca Dove");
        put("Indigo Bunting", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Indigo_Bunting.html", "Indigo Bunting");
        put("Ivory Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Ivory_Gull.html", "Ivory Gull");
        put("Ivory-billed Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Ivory-billed_Woodpecker.html", "Ivory-billed Woodpecker");
        put("Juniper Titmouse", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Juniper_Titmouse.html", "Juniper Titmouse");
        put("Kentucky Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Kentucky_Warbler.html", "Kentucky Warbler");
        put("Killdeer", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Killdeer.html", "Killdeer");
        put("King Eider", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/King_Eider.html", "King Eider");
        put("King Rail", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/King_Rail.html", "King Rail");
        put("Kirtland's Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Kirtlands_Warbler.html", "Kirtland's Warbler");
        put("Ladder-backed Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Ladder-backed_Woodpecker.html", "Ladder-backed Woodpecker");
        put("Lapland Longspur", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Lapland_Longspur.html", "Lapland Longspur");
        put("Lark Bunting", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Lark_Bunting.html", "Lark Bunting");
        put("Lark Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Lark_Sparrow.html", "Lark Sparrow");
        put("Laughing Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Laughing_Gull.html", "Laughing Gull");
        put("Lawrence's Goldfinch", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Lawrences_Goldfinch.html", "Lawrence's Goldfinch");
        put("Lazuli Bunting", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Lazuli_Bunting.html", "Lazuli Bunting");
        // A title of three words turns both spaces into underscores and drops the apostrophe: "Le
        // Conte's Sparrow" becomes "Le_Contes_Sparrow.html".
        put("Le Conte's Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Le_Contes_Sparrow.html", "Le Conte's Sparrow");
        put("Le Conte's Thrasher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Le_Contes_Thrasher.html", "Le Conte's Thrasher");
        put("Least Bittern", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Least_Bittern.html", "Least Bittern");
        put("Least Flycatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Least_Flycatcher.html", "Least Flycatcher");
        put("Least Grebe", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Least_Grebe.html", "Least Grebe");
        put("Least Sandpiper", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Least_Sandpiper.html", "Least Sandpiper");
        put("Least Tern", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Least_Tern.html", "Least Tern");
        put("Lesser Black-backed Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Lesser_Black-backed_Gull.html", "Lesser Black-backed Gull");
        put("Lesser Goldfinch", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Lesser_Goldfinch.html", "Lesser Goldfinch");
        put("Lesser Prairie-Chicken", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Lesser_Prairie-Chicken.html", "Lesser Prairie-Chicken");
        put("Lesser Scaup", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Lesser_Scaup.html", "Lesser Scaup");
        put("Lesser Yellowlegs", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Lesser_Yellowlegs.html", "Lesser Yellowlegs");
        put("Lewis's Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Lewiss_Woodpecker.html", "Lewis's Woodpecker");
        put("Limpkin", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Limpkin.html", "Limpkin");
        put("Lincoln's Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Lincolns_Sparrow.html", "Lincoln's Sparrow");
        put("Little Blue Heron", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Little_Blue_Heron.html", "Little Blue Heron");
        put("Little Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Little_Gull.html", "Little Gull");
        put("Loggerhead Shrike", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Loggerhead_Shrike.html", "Loggerhead Shrike");
        put("Long-billed Curlew", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Long-billed_Curlew.html", "Long-billed Curlew");
        put("Long-billed Dowitcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Long-billed_Dowitcher.html", "Long-billed Dowitcher");
        put("Long-billed Thrasher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Long-billed_Thrasher.html", "Long-billed Thrasher");
        put("Long-eared Owl", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Long-eared_Owl.html", "Long-eared Owl");
        put("Long-tailed Duck", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Long-tailed_Duck.html", "Long-tailed Duck");
        put("Louisiana Waterthrush", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Louisiana_Waterthrush.html", "Louisiana Waterthrush");
        put("Lucifer Hummingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Lucifer_Hummingbird.html", "Lucifer Hummingbird");
        put("Lucy's Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Lucys_Warbler.html", "Lucy's Warbler");
        put("MacGillivray's Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/MacGillivrays_Warbler.html", "MacGillivray's Warbler");
        put("Magnificent Frigatebird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Magnificent_Frigatebird.html", "Magnificent Frigatebird");
        put("Magnificent Hummingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Magnificent_Hummingbird.html", "Magnificent Hummingbird");
        put("Magnolia Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Magnolia_Warbler.html", "Magnolia Warbler");
        put("Mallard", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Mallard.html", "Mallard");
        put("Mangrove Cuckoo", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Mangrove_Cuckoo.html", "Mangrove Cuckoo");
        put("Marbled Godwit", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Marbled_Godwit.html", "Marbled Godwit");
        put("Marbled Murrelet", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Marbled_Murrelet.html", "Marbled Murrelet");
        put("Marsh Wren", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Marsh_Wren.html", "Marsh Wren");
        put("Masked Booby", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Masked_Booby.html", "Masked Booby");
        // Capitals inside a word are kept: "McCown's Longspur" becomes "McCowns_Longspur.html",
        // and the lookup key keeps the same case, so "Mccown's Longspur" is not found.
        put("McCown's Longspur", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/McCowns_Longspur.html", "McCown's Longspur");
        put("Merlin", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Merlin.html", "Merlin");
        put("Mew Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Mew_Gull.html", "Mew Gull");
        put("Mexican Jay", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Mexican_Jay.html", "Mexican Jay");
        put("Mississippi Kite", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Mississippi_Kite.html", "Mississippi Kite");
        put("Montezuma Quail", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Montezuma_Quail.html", "Montezuma Quail");
        put("Mottled Duck", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Mottled_Duck.html", "Mottled Duck");
        put("Mountain Bluebird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Mountain_Bluebird.html", "Mountain Bluebird");
        put("Mountain Chickadee", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Mountain_Chickadee.html", "Mountain Chickadee");
        put("Mountain Plover", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Mountain_Plover.html", "Mountain Plover");
        put("Mountain Quail", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Mountain_Quail.html", "Mountain Quail");
        put("Mourning Dove", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Mourning_Dove.html", "Mourning Dove");
        put("Mourning Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Mourning_Warbler.html", "Mourning Warbler");
        put("Mute Swan", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Mute_Swan.html", "Mute Swan");
        put("Nashville Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Nashville_Warbler.html", "Nashville Warbler");
        put("Nelson's Sharp-tailed Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Nelsons_Sharp-tailed_Sparrow.html", "Nelson's Sharp-tailed Sparrow");
        put("Neotropic Cormorant", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Neotropic_Cormorant.html", "Neotropic Cormorant");
        put("Northern Bobwhite", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northern_Bobwhite.html", "Northern Bobwhite");
        put("Northern Cardinal", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northern_Cardinal.html", "Northern Cardinal");
        put("Northern Flicker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northern_Flicker.html", "Northern Flicker");
        put("Northern Fulmar", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northern_Fulmar.html", "Northern Fulmar");
        put("Northern Gannet", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northern_Gannet.html", "Northern Gannet");
        put("Northern Goshawk", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northern_Goshawk.html", "Northern Goshawk");
        put("Northern Harrier", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northern_Harrier.html", "Northern Harrier");
        put("Northern Hawk Owl", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northern_Hawk_Owl.html", "Northern Hawk Owl");
        put("Northern Mockingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northern_Mockingbird.html", "Northern Mockingbird");
        put("Northern Parula", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northern_Parula.html", "Northern Parula");
        put("Northern Pintail", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northern_Pintail.html", "Northern Pintail");
        put("Northern Rough-winged Swallow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northern_Rough-winged_Swallow.html", "Northern Rough-winged Swallow");
        put("Northern Saw-whet Owl", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northern_Saw-whet_Owl.html", "Northern Saw-whet Owl");
        put("Northern Shoveler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northern_Shoveler.html", "Northern Shoveler");
        put("Northern Shrike", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northern_Shrike.html", "Northern Shrike");
        put("Northern Waterthrush", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northern_Waterthrush.html", "Northern Waterthrush");
        put("Northwestern Crow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Northwestern_Crow.html", "Northwestern Crow");
        put("Nuttall's Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Nuttalls_Woodpecker.html", "Nuttall's Woodpecker");
        put("Oak Titmouse", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Oak_Titmouse.html", "Oak Titmouse");
        put("Olive-sided Flycatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Olive-sided_Flycatcher.html", "Olive-sided Flycatcher");
        put("Orange-crowned Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Orange-crowned_Warbler.html", "Orange-crowned Warbler");
        put("Orchard Oriole", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Orchard_Oriole.html", "Orchard Oriole");
        put("Osprey", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Osprey.html", "Osprey");
        put("Ovenbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Ovenbird.html", "Ovenbird");
        put("Pacific Golden-Plover", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Pacific_Golden-Plover.html", "Pacific Golden-Plover");
        put("Pacific Loon", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Pacific_Loon.html", "Pacific Loon");
        put("Pacific-slope Flycatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Pacific-slope_Flycatcher.html", "Pacific-slope Flycatcher");
        put("Painted Bunting", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Painted_Bunting.html", "Painted Bunting");
        put("Painted Redstart", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Painted_Redstart.html", "Painted Redstart");
        put("Palm Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Palm_Warbler.html", "Palm Warbler");
        put("Parakeet Auklet", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Parakeet_Auklet.html", "Parakeet Auklet");
        put("Pectoral Sandpiper", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Pectoral_Sandpiper.html", "Pectoral Sandpiper");
        put("Pelagic Cormorant", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Pelagic_Cormorant.html", "Pelagic Cormorant");
        put("Peregrine Falcon", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Peregrine_Falcon.html", "Peregrine Falcon");
        put("Phainopepla", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Phainopepla.html", "Phainopepla");
        put("Philadelphia Vireo", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Philadelphia_Vireo.html", "Philadelphia Vireo");
        put("Pied-billed Grebe", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Pied-billed_Grebe.html", "Pied-billed Grebe");
        put("Pigeon Guillemot", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Pigeon_Guillemot.html", "Pigeon Guillemot");
        put("Pileated Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Pileated_Woodpecker.html", "Pileated Woodpecker");
        put("Pine Grosbeak", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Pine_Grosbeak.html", "Pine Grosbeak");
        put("Pine Siskin", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Pine_Siskin.html", "Pine Siskin");
        put("Pine Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Pine_Warbler.html", "Pine Warbler");
        put("Pinyon Jay", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Pinyon_Jay.html", "Pinyon Jay");
        put("Piping Plover", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Piping_Plover.html", "Piping Plover");
        put("Plain Chachalaca", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Plain_Chachalaca.html", "Plain Chachalaca");
        put("Plumbeous Vireo", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Plumbeous_Vireo.html", "Plumbeous Vireo");
        put("Prairie Falcon", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Prairie_Falcon.html", "Prairie Falcon");
        put("Prairie Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Prairie_Warbler.html", "Prairie Warbler");
        put("Prothonotary Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Prothonotary_Warbler.html", "Prothonotary Warbler");
        put("Purple Finch", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Purple_Finch.html", "Purple Finch");
        put("Purple Gallinule", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Purple_Gallinule.html", "Purple Gallinule");
        put("Purple Martin", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Purple_Martin.html", "Purple Martin");
        put("Purple Sandpiper", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Purple_Sandpiper.html", "Purple Sandpiper");
        put("Pygmy Nuthatch", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Pygmy_Nuthatch.html", "Pygmy Nuthatch");
        put("Pyrrhuloxia", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Pyrrhuloxia.html", "Pyrrhuloxia");
        put("Razorbill", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Razorbill.html", "Razorbill");
        put("Red Crossbill", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red_Crossbill.html", "Red Crossbill");
        put("Red Knot", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red_Knot.html", "Red Knot");
        put("Red-bellied Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red-bellied_Woodpecker.html", "Red-bellied Woodpecker");
        put("Red-breasted Merganser", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red-breasted_Merganser.html", "Red-breasted Merganser");
        put("Red-breasted Nuthatch", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red-breasted_Nuthatch.html", "Red-breasted Nuthatch");
        put("Red-breasted Sapsucker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red-breasted_Sapsucker.html", "Red-breasted Sapsucker");
        put("Red-cockaded Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red-cockaded_Woodpecker.html", "Red-cockaded Woodpecker");
        put("Red-eyed Vireo", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red-eyed_Vireo.html", "Red-eyed Vireo");
        put("Red-faced Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red-faced_Warbler.html", "Red-faced Warbler");
        put("Red-footed Booby", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red-footed_Booby.html", "Red-footed Booby");
        put("Red-headed Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red-headed_Woodpecker.html", "Red-headed Woodpecker");
        put("Red-naped Sapsucker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red-naped_Sapsucker.html", "Red-naped Sapsucker");
        put("Red-necked Grebe", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red-necked_Grebe.html", "Red-necked Grebe");
        put("Red-shouldered Hawk", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red-shouldered_Hawk.html", "Red-shouldered Hawk");
        put("Red-tailed Hawk", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red-tailed_Hawk.html", "Red-tailed Hawk");
        put("Red-throated Loon", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red-throated_Loon.html", "Red-throated Loon");
        put("Red-winged Blackbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Red-winged_Blackbird.html", "Red-winged Blackbird");
        put("Reddish Egret", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Reddish_Egret.html", "Reddish Egret");
        put("Redhead", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Redhead.html", "Redhead");
        put("Rhinoceros Auklet", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Rhinoceros_Auklet.html", "Rhinoceros Auklet");
        put("Ring-billed Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Ring-billed_Gull.html", "Ring-billed Gull");
        put("Ring-necked Duck", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Ring-necked_Duck.html", "Ring-necked Duck");
        put("Ring-necked Pheasant", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Ring-necked_Pheasant.html", "Ring-necked Pheasant");
        put("Ringed Turtle-Dove", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Ringed_Turtle-Dove.html", "Ringed Turtle-Dove");
        put("Rock Pigeon", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Rock_Pigeon.html", "Rock Pigeon");
        put("Rock Ptarmigan", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Rock_Ptarmigan.html", "Rock Ptarmigan");
        put("Rock Sandpiper", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Rock_Sandpiper.html", "Rock Sandpiper");
        put("Rock Wren", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Rock_Wren.html", "Rock Wren");
        put("Rose-breasted Grosbeak", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Rose-breasted_Grosbeak.html", "Rose-breasted Grosbeak");
        put("Roseate Spoonbill", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Roseate_Spoonbill.html", "Roseate Spoonbill");
        put("Roseate Tern", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Roseate_Tern.html", "Roseate Tern");
        // As with "Harris's Hawk", the apostrophe is dropped and the triple s stays: "Ross's
        // Goose" becomes "Rosss_Goose.html".
        put("Ross's Goose", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Rosss_Goose.html", "Ross's Goose");
        put("Ross's Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Rosss_Gull.html", "Ross's Gull");
        put("Rough-legged Hawk", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Rough-legged_Hawk.html", "Rough-legged Hawk");
        put("Royal Tern", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Royal_Tern.html", "Royal Tern");
        put("Ruby-crowned Kinglet", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Ruby-crowned_Kinglet.html", "Ruby-crowned Kinglet");
        put("Ruby-throated Hummingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Ruby-throated_Hummingbird.html", "Ruby-throated Hummingbird");
        put("Ruddy Duck", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Ruddy_Duck.html", "Ruddy Duck");
        put("Ruddy Turnstone", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Ruddy_Turnstone.html", "Ruddy Turnstone");
        put("Ruffed Grouse", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Ruffed_Grouse.html", "Ruffed Grouse");
        put("Rufous Hummingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Rufous_Hummingbird.html", "Rufous Hummingbird");
        put("Rufous-winged Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Rufous-winged_Sparrow.html", "Rufous-winged Sparrow");
        put("Rusty Blackbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Rusty_Blackbird.html", "Rusty Blackbird");
        put("Sabine's Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Sabines_Gull.html", "Sabine's Gull");
        put("Sage Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Sage_Sparrow.html", "Sage Sparrow");
        put("Sage Thrasher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Sage_Thrasher.html", "Sage Thrasher");
        put("Saltmarsh Sharp-tailed Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Saltmarsh_Sharp-tailed_Sparrow.html", "Saltmarsh Sharp-tailed Sparrow");
        put("Sanderling", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Sanderling.html", "Sanderling");
        put("Sandhill Crane", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Sandhill_Crane.html", "Sandhill Crane");
        put("Sandwich Tern", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Sandwich_Tern.html", "Sandwich Tern");
        put("Savannah Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Savannah_Sparrow.html", "Savannah Sparrow");
        put("Say's Phoebe", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Says_Phoebe.html", "Say's Phoebe");
        put("Scaled Quail", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Scaled_Quail.html", "Scaled Quail");
        put("Scarlet Tanager", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Scarlet_Tanager.html", "Scarlet Tanager");
        put("Scissor-tailed Flycatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Scissor-tailed_Flycatcher.html", "Scissor-tailed Flycatcher");
        put("Scott's Oriole", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Scotts_Oriole.html", "Scott's Oriole");
        put("Seaside Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Seaside_Sparrow.html", "Seaside Sparrow");
        put("Sedge Wren", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Sedge_Wren.html", "Sedge Wren");
        put("Semipalmated Plover", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Semipalmated_Plover.html", "Semipalmated Plover");
        put("Semipalmated Sandpiper", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Semipalmated_Sandpiper.html", "Semipalmated Sandpiper");
        put("Sharp-shinned Hawk", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Sharp-shinned_Hawk.html", "Sharp-shinned Hawk");
        put("Sharp-tailed Grouse", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Sharp-tailed_Grouse.html", "Sharp-tailed Grouse");
        put("Shiny Cowbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Shiny_Cowbird.html", "Shiny Cowbird");
        put("Short-billed Dowitcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Short-billed_Dowitcher.html", "Short-billed Dowitcher");
        put("Short-eared Owl", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Short-eared_Owl.html", "Short-eared Owl");
        put("Smith's Longspur", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Smiths_Longspur.html", "Smith's Longspur");
        put("Smooth-billed Ani", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Smooth-billed_Ani.html", "Smooth-billed Ani");
        put("Snail Kite", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Snail_Kite.html", "Snail Kite");
        put("Snow Bunting", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Snow_Bunting.html", "Snow Bunting");
        put("Snow Goose", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Snow_Goose.html", "Snow Goose");
        put("Snowy Egret", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Snowy_Egret.html", "Snowy Egret");
        put("Snowy Owl", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Snowy_Owl.html", "Snowy Owl");
        put("Snowy Plover", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Snowy_Plover.html", "Snowy Plover");
        put("Solitary Sandpiper", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Solitary_Sandpiper.html", "Solitary Sandpiper");
        put("Song Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Song_Sparrow.html", "Song Sparrow");
        put("Sora", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Sora.html", "Sora");
        put("Spot-breasted Oriole", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Spot-breasted_Oriole.html", "Spot-breasted Oriole");
        put("Spotted Owl", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Spotted_Owl.html", "Spotted Owl");
        put("Spotted Sandpiper", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Spotted_Sandpiper.html", "Spotted Sandpiper");
        put("Spotted Towhee", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Spotted_Towhee.html", "Spotted Towhee");
        put("Sprague's Pipit", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Spragues_Pipit.html", "Sprague's Pipit");
        put("Spruce Grouse", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Spruce_Grouse.html", "Spruce Grouse");
        put("Steller's Eider", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Stellers_Eider.html", "Steller's Eider");
        put("Steller's Jay", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Stellers_Jay.html", "Steller's Jay");
        put("Stilt Sandpiper", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Stilt_Sandpiper.html", "Stilt Sandpiper");
        put("Summer Tanager", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Summer_Tanager.html", "Summer Tanager");
        put("Surf Scoter", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Surf_Scoter.html", "Surf Scoter");
        put("Surfbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Surfbird.html", "Surfbird");
        put("Swainson's Hawk", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Swainsons_Hawk.html", "Swainson's Hawk");
        put("Swainson's Thrush", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Swainsons_Thrush.html", "Swainson's Thrush");
        put("Swainson's Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Swainsons_Warbler.html", "Swainson's Warbler");
        put("Swallow-tailed Kite", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Swallow-tailed_Kite.html", "Swallow-tailed Kite");
        put("Swamp Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Swamp_Sparrow.html", "Swamp Sparrow");
        put("Tennessee Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Tennessee_Warbler.html", "Tennessee Warbler");
        put("Thayer's Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Thayers_Gull.html", "Thayer's Gull");
        put("Thick-billed Murre", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Thick-billed_Murre.html", "Thick-billed Murre");
        put("Townsend's Solitaire", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Townsends_Solitaire.html", "Townsend's Solitaire");
        put("Townsend's Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Townsends_Warbler.html", "Townsend's Warbler");
        put("Tree Swallow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Tree_Swallow.html", "Tree Swallow");
        put("Tricolored Heron", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Tricolored_Heron.html", "Tricolored Heron");
        put("Tropical Kingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Tropical_Kingbird.html", "Tropical Kingbird");
        put("Trumpeter Swan", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Trumpeter_Swan.html", "Trumpeter Swan");
        put("Tufted Puffin", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Tufted_Puffin.html", "Tufted Puffin");
        put("Tufted Titmouse", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Tufted_Titmouse.html", "Tufted Titmouse");
        put("Tundra Swan", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Tundra_Swan.html", "Tundra Swan");
        put("Turkey Vulture", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Turkey_Vulture.html", "Turkey Vulture");
        put("Upland Sandpiper", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Upland_Sandpiper.html", "Upland Sandpiper");
        put("Varied Bunting", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Varied_Bunting.html", "Varied Bunting");
        put("Varied Thrush", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Varied_Thrush.html", "Varied Thrush");
        put("Vaux's Swift", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Vauxs_Swift.html", "Vaux's Swift");
        put("Veery", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Veery.html", "Veery");
        put("Verdin", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Verdin.html", "Verdin");
        put("Vermilion Flycatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Vermilion_Flycatcher.html", "Vermilion Flycatcher");
        put("Vesper Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Vesper_Sparrow.html", "Vesper Sparrow");
        put("Violet-green Swallow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Violet-green_Swallow.html", "Violet-green Swallow");
        put("Virginia Rail", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Virginia_Rail.html", "Virginia Rail");
        put("Wandering Tattler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Wandering_Tattler.html", "Wandering Tattler");
        put("Warbling Vireo", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Warbling_Vireo.html", "Warbling Vireo");
        put("Western Bluebird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Western_Bluebird.html", "Western Bluebird");
        put("Western Grebe", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Western_Grebe.html", "Western Grebe");
        put("Western Gull", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Western_Gull.html", "Western Gull");
        put("Western Kingbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Western_Kingbird.html", "Western Kingbird");
        put("Western Meadowlark", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Western_Meadowlark.html", "Western Meadowlark");
        put("Western Sandpiper", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Western_Sandpiper.html", "Western Sandpiper");
        put("Western Screech-Owl", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Western_Screech-Owl.html", "Western Screech-Owl");
        put("Western Scrub-Jay", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Western_Scrub-Jay.html", "Western Scrub-Jay");
        put("Western Tanager", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Western_Tanager.html", "Western Tanager");
        put("Western Wood-Pewee", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Western_Wood-Pewee.html", "Western Wood-Pewee");
        put("Whimbrel", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Whimbrel.html", "Whimbrel");
        put("Whip-poor-will", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Whip-poor-will.html", "Whip-poor-will");
        put("White Ibis", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White_Ibis.html", "White Ibis");
        put("White-breasted Nuthatch", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White-breasted_Nuthatch.html", "White-breasted Nuthatch");
        put("White-crowned Pigeon", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White-crowned_Pigeon.html", "White-crowned Pigeon");
        put("White-crowned Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White-crowned_Sparrow.html", "White-crowned Sparrow");
        put("White-eyed Vireo", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White-eyed_Vireo.html", "White-eyed Vireo");
        put("White-faced Ibis", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White-faced_Ibis.html", "White-faced Ibis");
        put("White-headed Woodpecker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White-headed_Woodpecker.html", "White-headed Woodpecker");
        put("White-rumped Sandpiper", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White-rumped_Sandpiper.html", "White-rumped Sandpiper");
        put("White-tailed Hawk", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White-tailed_Hawk.html", "White-tailed Hawk");
        put("White-tailed Kite", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White-tailed_Kite.html", "White-tailed Kite");
        put("White-tailed Ptarmigan", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White-tailed_Ptarmigan.html", "White-tailed Ptarmigan");
        put("White-throated Sparrow", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White-throated_Sparrow.html", "White-throated Sparrow");
        put("White-throated Swift", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White-throated_Swift.html", "White-throated Swift");
        put("White-tipped Dove", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White-tipped_Dove.html", "White-tipped Dove");
        put("White-winged Crossbill", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White-winged_Crossbill.html", "White-winged Crossbill");
        put("White-winged Dove", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White-winged_Dove.html", "White-winged Dove");
        put("White-winged Scoter", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/White-winged_Scoter.html", "White-winged Scoter");
        put("Whooping Crane", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Whooping_Crane.html", "Whooping Crane");
        put("Wild Turkey", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Wild_Turkey.html", "Wild Turkey");
        put("Willet", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Willet.html", "Willet");
        put("Williamson's Sapsucker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Williamsons_Sapsucker.html", "Williamson's Sapsucker");
        put("Willow Flycatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Willow_Flycatcher.html", "Willow Flycatcher");
        put("Willow Ptarmigan", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Willow_Ptarmigan.html", "Willow Ptarmigan");
        put("Wilson's Plover", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Wilsons_Plover.html", "Wilson's Plover");
        put("Wilson's Snipe", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Wilsons_Snipe.html", "Wilson's Snipe");
        put("Wilson's Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Wilsons_Warbler.html", "Wilson's Warbler");
        put("Winter Wren", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Winter_Wren.html", "Winter Wren");
        put("Wood Duck", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Wood_Duck.html", "Wood Duck");
        put("Wood Stork", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Wood_Stork.html", "Wood Stork");
        put("Wood Thrush", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Wood_Thrush.html", "Wood Thrush");
        put("Worm-eating Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Worm-eating_Warbler.html", "Worm-eating Warbler");
        put("Wrentit", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Wrentit.html", "Wrentit");
        put("Yellow Rail", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Yellow_Rail.html", "Yellow Rail");
        put("Yellow Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Yellow_Warbler.html", "Yellow Warbler");
        put("Yellow-bellied Flycatcher", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Yellow-bellied_Flycatcher.html", "Yellow-bellied Flycatcher");
        put("Yellow-bellied Sapsucker", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Yellow-bellied_Sapsucker.html", "Yellow-bellied Sapsucker");
        put("Yellow-billed Cuckoo", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Yellow-billed_Cuckoo.html", "Yellow-billed Cuckoo");
        put("Yellow-billed Magpie", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Yellow-billed_Magpie.html", "Yellow-billed Magpie");
        put("Yellow-breasted Chat", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Yellow-breasted_Chat.html", "Yellow-breasted Chat");
        put("Yellow-crowned Night-Heron", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Yellow-crowned_Night-Heron.html", "Yellow-crowned Night-Heron");
        put("Yellow-headed Blackbird", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Yellow-headed_Blackbird.html", "Yellow-headed Blackbird");
        put("Yellow-rumped Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Yellow-rumped_Warbler.html", "Yellow-rumped Warbler");
        put("Yellow-throated Vireo", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Yellow-throated_Vireo.html", "Yellow-throated Vireo");
        put("Yellow-throated Warbler", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Yellow-throated_Warbler.html", "Yellow-throated Warbler");
        // Once this last put returns, the map is fully built, and getImageUri(String) can resolve
        // any title added above. These URIs name the plain ".html" pages, while main works from
        // pages whose names end in "_dtl.html", so the two paths read different pages.
        put("Zone-tailed Hawk", "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Zone-tailed_Hawk.html", "Zone-tailed Hawk");
    }

    /**
     * Processes nine hard-coded pages in order: for each, it fetches the lines, extracts name,
     * scientific name, taxonomy and image address, downloads the image to "<scientific name>.jpg",
     * writes the text summary to "<scientific name>.txt", then waits five seconds. Both files land
     * in the working directory. One try block surrounds the whole loop, so the first exception of
     * any kind ends processing and the pages after it are not attempted. Results of earlier pages
     * stay on disk.
     */
    public static final void main(String[] args) {
        try {
            String uri;
            String[] lines;
            String name;
            String sciname;
            String taxonomy;
            String imageUri;
            // This local array has the same name as the static field, so inside main "uris" means
            // this list of page addresses, not the title map.
            String uris[] = {
                "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Black-bellied_Plover_dtl.html", 
                "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/American_Golden-Plover_dtl.html", 
                "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Pacific_Golden-Plover_dtl.html", 
                "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Snowy_Plover_dtl.html", 
                "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Wilsons_Plover_dtl.html", 
                "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Semipalmated_Plover_dtl.html", 
                "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Piping_Plover_dtl.html", 
                "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Mountain_Plover_dtl.html",
                "http://www.birds.cornell.edu/AllAboutBirds/BirdGuide/Dunlin_dtl.html"
            };
            for (int i = 0; i < uris.length; ++i) {
                uri = uris[i];
                // Each page is fetched once and the same line array serves all four extractions,
                // so only two network requests are made per species: this one and the image
                // download.
                lines = get(uri);
                // getName throws NullPointerException when the name marker is missing, which ends
                // the loop before any file is written for this page.
                name = getName(lines);
                sciname = getScientificName(lines);
                taxonomy = getTaxonomy(lines);
                imageUri = getImageUri(lines);
                // The image is saved before the summary, and getImage creates the .jpg file before
                // connecting; a null image address therefore fails here after an empty file
                // exists, and the exception skips saveText for this page. A null scientific name
                // is concatenated as "null", giving "null.jpg".
                getImage(imageUri, sciname + ".jpg");
                // Uses the same base name as the image, so each species yields a matching .jpg and
                // .txt pair; two pages with the same scientific name would overwrite each other's
                // files.
                saveText(lines, name, sciname, taxonomy, sciname + ".txt");
                // sleep is a static method of Thread, so calling it through currentThread() simply
                // pauses the running thread for 5000 milliseconds. The pause also follows the last
                // page. An InterruptedException from it is an Exception, so the catch below
                // handles it and the loop ends.
                Thread.currentThread().sleep(5000);
            }
        }
        catch(Exception e) {
            // The exception is handed to Resources.logStackTrace and main then returns normally;
            // there is no retry and no per-page recovery.
            Resources.logStackTrace(e);
        }
    }

}
