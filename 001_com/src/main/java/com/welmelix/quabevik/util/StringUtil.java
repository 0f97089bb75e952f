package com.welmelix.quabevik.util;

import com.welmelix.quabevik.Resources;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A grab bag of String utils. Nothing fancy.
 */
public class StringUtil
{
    /**
     * Each hexX helper keeps only the rightmost digits of the value, so wider values are cut from
     * the left.
     */
    public static String hexWord(int value)
    {
        return hex(value, 8);
    }

    public static String hexDoubleByte(int value)
    {
        return hex(value, 4);
    }

    public static String hexByte(int value)
    {
        return hex(value, 2);
    }

    /**
     * Takes an int value and returns a String containing the hex representation
     * of that value. The number of digits MUST be a multiple of two and cannot
     * be greater then the number of digits in an int, i.e. 8.
     *
     * @param value     the value to convert
     * @param numDigits the number of hex digits to output
     * @return the hex value
     */
    public static String hex(int value, int numDigits)
    {
        // The eight-zero prefix guarantees at least eight digits before snip keeps the rightmost
        // numDigits. For example, hex(0xAB, 4) gives "00AB". A negative value already has eight
        // digits, so hex(-1, 2) gives "FF". Counts above eight are not fully zero-padded.
        String hex = "00000000" + Integer.toHexString(value).toUpperCase();
        return snip(hex, numDigits);
    }

    /**
     * Takes a long value and returns a String containing the hex representation
     * of that value. The number of digits MUST be a multiple of two and cannot
     * be greater then the number of digits in an int, i.e. 8.
     *
     * @param value     the value to convert
     * @param numDigits the number of hex digits to output
     * @return the hex value
     */
    public static String hex(long value, int numDigits)
    {
        // Only eight zeros are prepended here, so the padding covers at most eight digits. Longer
        // values are still cut from the left, e.g. hex(0x123456789AL, 8) gives "3456789A".
        String hex = "00000000" + Long.toHexString(value).toUpperCase();
        return snip(hex, numDigits);
    }

    public static String hex(String value)
    {
        try
        {
            // Each US-ASCII byte becomes two hex digits. Every Java platform supports US-ASCII, so
            // the "??" fallback is not reached.
            return hex(value.getBytes("US-ASCII"));
        }
        catch (UnsupportedEncodingException e)
        {
        }
        return "??";
    }

    public static String hex(byte[] bytes)
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            // The byte widens to a sign-extended int and snip keeps the low two digits. For
            // example, (byte) 0x9C gives "FFFFFF9C" and then "9C".
            b.append(hex(bytes[i], 2));
        }
        return b.toString();
    }

    /**
     * This overload is chosen for any other reference type and always returns "??".
     */
    public static String hex(Object o)
    {
        return "??";
    }

    public static String toHexDoubleWord(long value)
    {
        return toHex(value, 16);
    }

    public static String toHexWord(int value)
    {
        return toHex(value, 8);
    }

    public static String toHexDoubleByte(int value)
    {
        return toHex(value, 4);
    }

    public static String toHexByte(int value)
    {
        return toHex(value, 2);
    }

    /**
     * Takes an int value and returns a String containing the hex representation
     * of that value. The number of digits MUST be a multiple of two and cannot
     * be greater then the number of digits in an int, i.e. 8.
     *
     * @param value     the value to convert
     * @param numDigits the number of hex digits to output
     * @return the hex value
     */
    public static String toHex(int value, int numDigits)
    {
        String hex = "00000000" + Integer.toHexString(value).toUpperCase();
        // "0x" is added after snipping, so the result is numDigits + 2 characters long. For
        // example, toHex(255, 4) gives "0x00FF".
        return "0x" + snip(hex, numDigits);
    }

    /**
     * Takes a long value and returns a String containing the hex representation
     * of that value. The number of digits MUST be a multiple of two and cannot
     * be greater then the number of digits in a long, i.e. 16.
     *
     * @param value     the value to convert
     * @param numDigits the number of hex digits to output
     * @return the hex value
     */
    public static String toHex(long value, int numDigits)
    {
        // Sixteen zeros cover the full width of a long, so toHexDoubleWord(1L) gives
        // "0x0000000000000001".
        String hex = "0000000000000000" + Long.toHexString(value).toUpperCase();
        return "0x" + snip(hex, numDigits);
    }

    /**
     * Keeps the specified number of characters from the right side of the given String and returns
     * the result
     *
     * @param value     the String to operate on
     * @param numDigits the number of digits to return
     * @return the snipped String
     */
    public static String snip(String value, int numDigits)
    {
        // A null value passes through, and so does a value no longer than numDigits. A negative
        // numDigits makes substring throw.
        if (value != null && value.length() > numDigits)
        {
            return value.substring(value.length() - numDigits);
        }
        return value;
    }

    /**
     * Truncates the given String to the specified length.
     *
     * @param value     the String to operate on
     * @param maxLength the maximum number of characters any String may contain
     * @return the truncated String
     */
    public static String truncate(String value, int maxLength)
    {
        // A null value passes through. A negative maxLength makes substring throw.
        if (value != null && value.length() > maxLength)
        {
            return value.substring(0, maxLength);
        }
        return value;
    }

    /**
     * Truncates the given String to the specified length intelligently. This will snip out the
     * middle part and replace it with "..." with the correct separator interpolated in it.
     *
     * @param value     the String to operate on
     * @param maxLength the maximum number of characters any String may contain
     * @return the truncated String
     */
    public static String truncatePath(String value, int maxLength)
    {
        if (value == null || value.length() <= maxLength)
        {
            return value;
        }
        String fs = File.separator;
        // The kept head must end at a separator found at or after a quarter of maxLength.
        int i = value.indexOf(fs, maxLength / 4);
        if (i == -1)
        {
            // If the platform separator is absent, the other style is tried, so both Windows and
            // Unix style paths can be shortened.
            fs = otherSeparator(File.separator);
            i = value.indexOf(fs, maxLength / 4);
        }
        // If no separator falls before three quarters of maxLength, there is no good head to keep.
        if (i > 0 && i < 3 * maxLength / 4)
        {
            // The tail is skipped ahead by gap characters past i. For example, with length 40,
            // maxLength 20 and i 6, gap is 23 and the tail search starts at 29.
            int gap = value.length() - maxLength + 3;
            int j = value.indexOf(fs, i + gap);
            if (j == -1)
            {
                // With no later separator, the tail starts mid-name at i + gap.
                return value.substring(0, i + 1) + "..." + value.substring(i + gap);
            }
            else
            {
                // Starting the tail at separator j keeps "..." between two separators, as in
                // "C:\dir\...\file".
                return value.substring(0, i + 1) + "..." + value.substring(j);
            }
        }
        else
        {
            return truncate(value, maxLength);
        }
    }

    protected static String otherSeparator(String fs)
    {
        // Any separator other than "/" maps to "/".
        if (fs.equals("/"))
        {
            return "\\";
        }
        else
        {
            return "/";
        }
    }

    /**
     * Formats the String with the provided arguments. <br>
     * <br>
     * ie: format ("{0} dude {1}", "what", "muz") will return "what dude muz".
     *
     * @param format the format String
     * @param arg0   the first arg
     * @return the formatted String
     */
    public static String format(String format, String arg0)
    {
        return format(format, arg0, null, null);
    }

    /**
     * Formats the String with the provided arguments. <br>
     * <br>
     * ie: format ("{0} dude {1}", "what", "muz") will return "what dude muz".
     *
     * @param format the format String
     * @param arg0   the first arg
     * @param arg1   the second arg
     * @return the formatted String
     */
    public static String format(String format, String arg0, String arg1)
    {
        return format(format, arg0, arg1, null);
    }

    public static String format(String format, String arg0, String arg1, String arg2)
    {
        Object[] args = new Object[3];
        args[0] = arg0;
        args[1] = arg1;
        args[2] = arg2;
        // Absent arguments are passed as null, and MessageFormat renders them as "null". A single
        // quote in the pattern starts quoted text, so a literal apostrophe must be written as two
        // quotes.
        return MessageFormat.format(format, args);
    }

    /**
     * Adds quotes to the given String.
     *
     * @param value the String to quote
     * @return a leading and trailing " each surrounding the original value
     */
    public static String quote(String value)
    {
        // Existing quotes are kept, so quoting twice changes nothing. A lone quote character is
        // returned as is, and a null value throws.
        String quoted = value.trim();
        if (!quoted.startsWith("\""))
        {
            quoted = "\"" + quoted;
        }
        if (!quoted.endsWith("\""))
        {
            quoted = quoted + "\"";
        }
        return quoted;
    }

    /**
     * Removes quotes to the given String.
     *
     * @param value the String to unquote
     * @return the value without leading and trailing "
     */
    public static String unquote(String value)
    {
        // At most one quote is removed from each end, and the two ends are handled independently.
        // An unbalanced quote is also stripped.
        String unquoted = value.trim();
        if (unquoted.startsWith("\""))
        {
            unquoted = unquoted.substring(1);
        }
        if (unquoted.endsWith("\""))
        {
            unquoted = unquoted.substring(0, unquoted.length() - 1);
        }
        return unquoted;
    }

    /**
     * Scrunches the elements of a String[] into a single String. Each element will be separated by a
     * comma.
     *
     * @param elements the array to scrunch
     * @return the scrunched version of the array
     */
    public static String stringify(String[] elements)
    {
        StringBuffer b = new StringBuffer();
        if (elements != null)
        {
            if (elements.length > 0)
            {
                // Each element is trimmed, and a null element throws. A null or empty array gives
                // "".
                b.append(elements[0].trim());
            }
            for (int i = 1; i < elements.length; i++)
            {
                b.append(",").append(elements[i].trim());
            }
        }
        return b.toString();
    }

    /**
     * Scrunches the elements of an Enumeration into a single String. Each element will be separated
     * by a comma.
     * <p/>
     * This method assumes each element of the Enumeration is a non-null String.
     *
     * @param e the Enumeration to scrunch
     * @return the scrunched version of the Enumeration
     */
    public static String stringify(Enumeration e)
    {
        StringBuffer b = new StringBuffer();
        if (e != null)
        {
            if (e.hasMoreElements())
            {
                // A non-String element throws ClassCastException.
                String val = (String) e.nextElement();
                b.append(val.trim());
            }
            while (e.hasMoreElements())
            {
                String val = (String) e.nextElement();
                b.append(",").append(val.trim());
            }
        }
        return b.toString();
    }

    /**
     * Converts the given String to a String[]. This method assumes the elements are demlimited by
     * commas.
     *
     * @param values the String of values, delimited by commas, to convert
     * @return a String[] consisting of the given values
     */
    public final static String[] toArray(String values)
    {
        return toArray(values, ",");
    }

    /**
     * Converts the given String to a String[]. This method assumes the elements are demlimited by the
     * specified char.
     *
     * @param values the String of values, delimited by the given char, to convert
     * @param c      the char to use as a delimiter
     * @return a String[] consisting of the given values
     */
    public final static String[] toArray(String values, String c)
    {
        if (values != null)
        {
            boolean inquotes = false;
            int i = 0;
            int j = 0;
            // The appended delimiter terminates the last field, so the loop picks it up like any
            // other.
            values = values + c;
            int len = values.length();
            List l = new ArrayList();
            while ((i < len) && (j != -1))
            {
                int q1 = values.indexOf("\"", i);
                int q2 = (q1 == -1) ? -1 : values.indexOf("\"", q1 + 1);
                j = values.indexOf(c, i);
                // When a quote pair opens before the next delimiter, the search restarts after the
                // closing quote. This way delimiters inside quotes do not split. For example,
                // a,"b,c",d gives [a, b,c, d].
                j = ((q1 != -1) && (q2 != -1) && (q1 < j)) ? values.indexOf(c, q2) : j;
                if (j != -1)
                {
                    // Fields are trimmed and unquoted, and empty fields are kept. An empty input
                    // gives one empty element.
                    l.add(unquote(values.substring(i, j)));
                    i = j + 1;
                }
            }
            if (i < len)
            {
                // Text left over with no further delimiter is trimmed but not unquoted.
                l.add(values.substring(i).trim());
            }
            String[] v = new String[l.size()];
            l.toArray(v);
            return v;
        }
        else
        {
            return new String[0];
        }
    }

    public final static Map toMap(String values)
    {
        // The default form is space-separated key=value pairs. For example, a=1 b="x y" gives
        // {a=1, b=x y}.
        return toMap(values, " ", "=");
    }

    public final static Map toMap(String values, String c, String d)
    {
        String[] elts = toArray(values, c);
        Map map = new HashMap();
        for (int i = 0; i < elts.length; i++)
        {
            String elt = elts[i];
            // The split happens at the first d, so a value may itself contain d. Elements without
            // d are skipped, and a later duplicate key replaces the earlier one.
            int j = elt.indexOf(d);
            if (j != -1)
            {
                map.put(elt.substring(0, j), unquote(elt.substring(j + 1)));
            }
        }
        return map;
    }

    public final static String removeSpaces(String value)
    {
        StringBuffer b = new StringBuffer();
        char[] cs = value.toCharArray();
        for (int i = 0; i < cs.length; i++)
        {
            // Only the space character is removed, not tabs or newlines.
            if (cs[i] != ' ')
            {
                b.append(cs[i]);
            }
        }
        return b.toString();
    }

    public final static String pad(String value, int length)
    {
        int len = value.length();
        // Padding adds spaces on the right, and longer values are never truncated.
        if (len >= length)
        {
            return value;
        }
        StringBuffer b = new StringBuffer(value);
        for (int i = len; i < length; i++)
        {
            b.append(" ");
        }
        return b.toString();
    }

    public final static String hexify(String value)
    {
        StringBuffer b = new StringBuffer();
        char[] cs = value.toCharArray();
        int run = 0;
        for (int i = 0; i < cs.length; i++)
        {
            char c = cs[i];
            b.append(c);
            run++;
            // The run restarts at an existing space or newline so separators are not doubled. For
            // example, "ABCDEF" gives "AB CD EF " with a trailing space.
            if (c == ' ' || c == '\n')
            {
                run = 0;
            }
            if (run == 2)
            {
                b.append(' ');
                run = 0;
            }
        }
        return b.toString();
    }

    public final static String xmlEncode(String value)
    {
        // "&" must be escaped first, or the entities added by later steps would be escaped again.
        String r = value.replaceAll("&", "&amp;");
        r = r.replaceAll("<", "&lt;");
        r = r.replaceAll(">", "&gt;");
        r = r.replaceAll("\"", "&quot;");
        r = r.replaceAll("'", "&apos;");
        return r;
    }

    public final static String xmlDecode(String value)
    {
        String r = value.replaceAll("&apos;", "'");
        r = r.replaceAll("&quot;", "\"");
        r = r.replaceAll("&gt;", ">");
        r = r.replaceAll("&lt;", "<");
        // "&amp;" must be decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
        r = r.replaceAll("&amp;", "&");
        return r;
    }

    /**
     * Splits text into chunks that are lengths less than given max.
     *
     * @param txt The text to split.
     * @param max The maximum length of each chunk to return.
     * @return The array of chunks of the given text that are the given max lengths.
     */
    public final static String[] splitText(String txt, int max)
    {
        // Text no longer than max comes back unchanged as a single element. Runs of spaces
        // collapse because the tokenizer skips empty tokens.
        if (txt.length() > max)
        {
            List lines = new ArrayList();
            StringTokenizer tok = new StringTokenizer(txt, " ");
            StringBuffer b = new StringBuffer();
            while (tok.hasMoreTokens())
            {
                String word = tok.nextToken();
                // Each word adds a trailing space that counts toward later checks but not the
                // current word's. For example, "aa bb cc" with max 5 gives ["aa bb ", "cc "]. A
                // word longer than max becomes a chunk by itself.
                if (b.length() + word.length() > max)
                {
                    lines.add(b.toString());
                    b = new StringBuffer();
                }
                b.append(word).append(" ");
            }
            if (b.length() > 0)
            {
                lines.add(b.toString());
            }
            String[] split = new String[lines.size()];
            lines.toArray(split);
            return split;
        }
        String[] split = new String[1];
        split[0] = txt;
        return split;
    }

    /**
     * Breaks up the given text into the given max number of character length lines using the user's
     * system line separator to break up the lines.
     *
     * @param txt The text to break up.
     * @param max The maximum length of each line to return.
     * @return Chunks of the given text that are the given max lengths separated by the user's
     *         separator.
     */
    public final static String breakify(String txt, int max)
    {
        if (txt.length() > max)
        {
            String[] lines = splitText(txt, max);
            StringBuffer b = new StringBuffer(lines[0]);
            // Chunks are joined with the platform line separator.
            String lineBreak = System.getProperty("line.separator");
            for (int i = 1; i < lines.length; i++)
            {
                b.append(lineBreak).append(lines[i]);
            }
            return b.toString();
        }
        return txt;
    }

    public final static void main(String[] args)
    {
        String[] a = toArray(args[0], args[1]);
        for (int i = 0; i < a.length; i++)
        {
            // The brackets show any leading or trailing whitespace in each element.
            Resources.log(i + ": [" + a[i] + "]");
        }
    }
}
