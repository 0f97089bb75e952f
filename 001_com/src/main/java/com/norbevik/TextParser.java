package com.norbevik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A text-based (rather than token-based) parsing toolkit.
 * It provides convenience methods for parsing things like
 * numbers (doubles and longs), dates, times, etc.
 * A special characteristic of a text-based parser is that
 * lookahead is achieved by using mark/reset backups.
 * So lots of double-checking is needed to make sure you
 * reset the parser to its original position.
 *
 */
public class TextParser
{
  static final int DEFAULT_BUFFER_SIZE = 10000;

  private char charBuf[];
  private byte byteBuf[];

  private int pos;
  private int bufLen;
  private int markPos = -1;

  private Vector listeners;
  private Reader reader;
  private InputStream inputStream;
  private char lastChar;

  private StringBuffer stringBuf = new StringBuffer(1);
  private StringBuffer identBuf = new StringBuffer();
  private StringBuffer textBuf = new StringBuffer();

  private double doubleValue;
  private long longValue;
  private boolean leadingZero;
  private int digitValue;
  private boolean isDouble;
  private Date date;
  int timezoneOffset;



  public TextParser(Reader reader)
  {
    this(reader, DEFAULT_BUFFER_SIZE);
  }

  public TextParser(Reader reader, int bufferSize)
  {
    this.reader = reader;
    this.charBuf = new char[bufferSize];
    if (reader == null)
      throw new RuntimeException("reader is null");
  }


  public TextParser(InputStream inputStream)
  {
    this(inputStream, DEFAULT_BUFFER_SIZE);
  }

  public TextParser(InputStream inputStream, int bufferSize)
  {
    this.inputStream = inputStream;
    this.byteBuf = new byte[bufferSize];
    if (inputStream == null)
      throw new RuntimeException("InputStream 'in' is null");
  }


  public TextParser(char cbuf[])
  {
    this.charBuf = cbuf;
    bufLen = cbuf.length;
    if (cbuf == null)
      throw new RuntimeException("cbuf is null");
  }

  /**
   * If the String is below 10000 characters then convert to character array.
   * Otherwise make a StringReader.
   * @param string
   */
  public TextParser(String string)
  {
    if (string == null)
      throw new RuntimeException("String parameter is null");
    if (string.length() < DEFAULT_BUFFER_SIZE)
    {
      charBuf = string.toCharArray();
      bufLen = charBuf.length;
    }
    else
    {
      reader = new StringReader(string);
      charBuf = new char[DEFAULT_BUFFER_SIZE];
    }
  }

  public TextParser(byte bbuf[])
  {
    this.byteBuf = bbuf;
    bufLen = bbuf.length;
    if (bbuf == null)
      throw new RuntimeException("bbuf is null");
  }

  public boolean matchString(String s) throws IOException
  {
    int saveLen = markPos == -1 ? -1 : pos - markPos;
    // If no mark then make a new mark.
    // If there is a mark then make a new relative submark.
    // This allows us to backup to before this locally matched string.
    if (markPos == -1)
      markPos = pos;
    int strLen = s.length();
    for (int i=0; i < strLen; i++)
    {
      if (pos == bufLen)
      {
        if (!fill())
        {
          if (saveLen == -1)
          {
            pos = markPos;
            markPos = -1;
          }
          else
            pos = markPos + saveLen;
          return false;
        }
      }
      char b = charBuf != null?charBuf[pos]:(char)(((char)byteBuf[pos]) & 0xFF);
      if (b != s.charAt(i))
      {
        if (saveLen == -1)
        {
          pos = markPos;
          markPos = -1;
        }
        else
          pos = markPos + saveLen;
        return false;
      }
      pos++;
    }
    // If there was no mark at the beginning then remove the mark.
    if (saveLen == -1)
      markPos = -1;
    return true;
  }

  /**
   * Match the pattern in the 's' string, ignoring
   * case.
   * @param s String to find.
   * @return true if match.  pos is advanced.
   * @throws IOException
   */
  public boolean matchStringIgnoreCase(final String s)
    throws IOException
  {
    int saveLen = markPos == -1 ? -1 : pos - markPos;
    // If no mark then make a new mark.
    // If there is a mark then make a new relative submark.
    // This allows us to backup to before this locally matched string.
    if (markPos == -1)
      markPos = pos;
    int strLen = s.length();
    for (int i=0; i < strLen; i++)
    {
      if (pos == bufLen)
        if (!fill())
        {
          if (saveLen == -1)
          {
            pos = markPos;
            markPos = -1;
          }
          else
            pos = markPos + saveLen;
          return false;
        }
      char b = charBuf != null?charBuf[pos]:(char)(((char)byteBuf[pos]) & 0xFF);
      if (b >= 'A' && b <= 'Z')
        b = (char)(b + 'a' - 'A');
      char s2 = s.charAt(i);
      if (s2 >= 'A' && s2 <= 'Z')
        s2 = (char)(s2 + 'a' - 'A');
      if (b != s2)
      {
        if (saveLen == -1)
        {
          pos = markPos;
          markPos = -1;
        }
        else
          pos = markPos + saveLen;
        return false;
      }
      pos++;
    }
    // If there was no mark at the beginning then remove the mark.
    if (saveLen == -1)
      markPos = -1;
    return true;
  }


  /**
   * Parse an integer or long, or nothing.
   * Accepts negative, but not plus.
   * @return true if there was an integer or long found.
   */
  public boolean parseInteger() throws IOException
  {
    if (pos == bufLen)
      if (!fill())
        return false;
    char b = charBuf!=null?charBuf[pos]:(char)((char)byteBuf[pos] & 0xFF);
    if ((b < '0' || b > '9') && b != '-')
      return false;
    boolean negative = false;
    if (b == '-')
    {
      final int signPos = markPosition();
      b = (char)advanceAndPeek();
      if (b < '0' || b > '9')
      {
        resetToMark(signPos);
        return false;
      }
      discardMark(signPos);
      negative = true;
    }
    longValue = 0;
    leadingZero = b == '0';
    while (b >= '0' && b <= '9')
    {
      longValue *= 10;
      longValue += b - '0';
      pos++;
      if (pos == bufLen)
        if (!fill())
          break;
      b = charBuf!=null?charBuf[pos]:(char)((char)byteBuf[pos] & 0xFF);
    }
    if (negative)
      longValue = -longValue;
    return true;
  }

  /**
   * Parse a sequence of digits, not including a '-'.
   * @return true if there was an integer or long found.
   */
  public boolean parseDigits() throws IOException
  {
    if (pos == bufLen)
      if (!fill())
        return false;
    char b = charBuf!=null?charBuf[pos]:(char)((char)byteBuf[pos] & 0xFF);
    if ((b < '0' || b > '9'))
      return false;
    longValue = 0;
    leadingZero = b == '0';
    while (b >= '0' && b <= '9')
    {
      longValue *= 10;
      longValue += b - '0';
      pos++;
      if (pos == bufLen)
        if (!fill())
          break;
      b = charBuf!=null?charBuf[pos]:(char)((char)byteBuf[pos] & 0xFF);
    }
    return true;
  }


  /**
   * Get the last long integer found by parseInteger().
   * @return long value.
   */
  public long getLongValue()
  {
    return longValue;
  }

  /**
   * Set the long value.
   * @param val New value.
   */
  public void setLongValue(long val)
  {
    this.longValue = val;
  }

  /**
   * Return true if the last parsed integer started with '0'.
   */
  public boolean isLeadingZero()
  {
    return leadingZero;
  }

  /**
   * Parse a hex number into a long value.
   * @return true if at least one hex digit was parsed.
   */
  public boolean parseHex()
    throws IOException
  {
    longValue = 0;
    if (!parseHexDigit())
      return false;

    longValue = digitValue;
    if (!parseHexDigit())
      return true;
    longValue <<= 4;
    longValue += digitValue;
    if (!parseHexDigit())
      return true;
    longValue <<= 4;
    longValue += digitValue;
    if (!parseHexDigit())
      return true;
    longValue <<= 4;
    longValue += digitValue;
    if (!parseHexDigit())
      return true;
    longValue <<= 4;
    longValue += digitValue;
    if (!parseHexDigit())
      return true;
    longValue <<= 4;
    longValue += digitValue;
    if (!parseHexDigit())
      return true;
    longValue <<= 4;
    longValue += digitValue;
    if (!parseHexDigit())
      return true;
    longValue <<= 4;
    longValue += digitValue;

    while (parseHexDigit())
    {
      longValue <<= 4;
      longValue += digitValue;
    }
    return true;
  }

  /**
   * Parse a hex digit.
   * Sets the digit value 0-15 if found.
   */
  public boolean parseHexDigit() throws IOException
  {
    boolean found;
    if (found = parseDigit())
    {
    }
    else if (found = matchCharRange('A', 'F'))
    {
      digitValue = 10 + (int)getLastChar() - 'A';
    }
    else if (found = matchCharRange('a', 'f'))
    {
      digitValue = 10 + (int)getLastChar() - 'a';
    }
    return found;
  }


  /**
   * Parse Infinity or NaN as a double value, ignoring case.
   * This method also parses a normal number
   * as a double.
   *
   * @return true if succeeded.  The value is
   * put into doubleValue.
   */
  public boolean parseSpecialDouble()
    throws IOException
  {
    if (matchStringIgnoreCase("Infinity"))
    {
      isDouble = ! matchCharIgnoreCase('f');
      doubleValue = Double.POSITIVE_INFINITY;
      return true;
    }
    else if (matchStringIgnoreCase("-Infinity"))
    {
      isDouble = ! matchCharIgnoreCase('f');
      doubleValue = Double.NEGATIVE_INFINITY;
      return true;
    }
    else if (matchStringIgnoreCase("NaN"))
    {
      isDouble = ! matchCharIgnoreCase('f');
      doubleValue = Double.NaN;
      return true;
    }
    else
    {
      return parseNumber();
    }
  }

  /**
   * Parse an JavaScript-type number.
   * Parse a number, looking for optional signs and
   * exponents.  Get as a double value.
   *
   * @return true if succeeded.  The value is
   * put into doubleValue.
   */
  public boolean parseNumber()
    throws IOException
  {
    boolean needSignificand = true;
    boolean needFraction = true;
    boolean haveFraction = false;
    boolean haveExponent = false;
    boolean haveSuffix = false;

    doubleValue = Double.NaN;

    final int markPos = markPosition();

    // Mantissa or significand: [-]\d*
    matchChar('-');
    while (this.parseDigit())
    {
      needSignificand = false;
    }

    // Fractional part: [.\d*]
    if (matchChar('.'))
    {
      haveFraction = true;
      while (this.parseDigit())
      {
        needFraction = false;
      }
    }

    // Exponent:  ( E|e )( +|- )( \d+ )
    if (matchCharIgnoreCase('e'))
    {
      if (matchChar('+'))
      {
      }
      else if (matchChar('-'))
      {
      }
      while (this.parseDigit())
      {
        haveExponent = true;
      }
    }

    // Suffix either like float 'f' or
    // double 'd'.
    if (matchCharIgnoreCase('f') || matchCharIgnoreCase('d'))
    {
      haveSuffix = true;
    }

    if ((needSignificand & needFraction))
    {
      resetToMark(markPos);
      return false;
    }

    if (! (haveFraction | haveExponent | haveSuffix))
    {
      resetToMark(markPos);
      return false;
    }

    String doubleString = getMarkedText(markPos);
    discardMark(markPos);

    try
    {
      // If the double has a trailing 'f' then
      // convert to float and then give a double.
      if (doubleString.endsWith("f") ||
          doubleString.endsWith("F"))
      {
        doubleValue = Float.valueOf(doubleString).doubleValue();
        isDouble = false;
      }
      else
      {
        doubleValue = Double.valueOf(doubleString).doubleValue();
        isDouble = true;
      }
    }

    catch (NumberFormatException e)
    {
      // Not a valid number after all.
      return false;
    }
    return true;
  }

  /** Return a Double.
   * @return Double value.  This value is undefined if no
   * preceding call to parseNumber() or parseSpecialDouble()
   * was successful.
   */
  public double getDoubleValue()
  {
    return this.doubleValue;
  }

  /** Return true if the value parsed was double and not
   * float.  For instance, 1.2 vs. 1.2f.  This value is
   * undefined if no preceding call to parseNumber() or
   * parseSpecialDouble() was successful.
   */
  public boolean isDouble()
  {
    return this.isDouble;
  }

  /**
   * Return true if a significand OR a fraction part of number is found.
   * Return false for solely a decimal point without other digits.
   * Only parse a numberic part.  Don't disturb the
   * input position.  After digits, also look for a '.', an 'e' or a suffix.
   * @return true if number ahead.
   */
  public boolean isNumeric()
    throws IOException
  {
    final int markPos = markPosition();
    try
    {
      matchChar('-');
      if (! parseDigit())
      {
        return matchChar('.');
      }
      while (parseDigit())
      {
      }
      return matchChar('.') || matchCharIgnoreCase('e') ||
        matchCharIgnoreCase('f') || matchCharIgnoreCase('d');
    }
    finally
    {
      resetToMark(markPos);
    }
  }

  /**
   * Call parseQuoted() with throwOnEOF == true.
   * @throws ParseException2 if String did not terminate.
   *
   */
  public boolean parseQuotedString()
    throws IOException
  {
    return parseQuoted(true);
  }


  /**
   * Match a Quoted String next in the input, if any.
   * Convert any backslashed characters to the correct values.
   * If the String is unterminated, either throw an exception or
   * return true with the partial string read the input,
   * depending on 'throwOnEOF'.
   *
   * @param throwOnEOF If true, throw an exception if a line end or
   *    the end of the input is reached without finding the quote.
   *    If false, then return true and get the rest of
   *    of the quoted String.
   *
   * @return true if a quoted String was found; its value
   *    (not including the quotes) is given by getStringValue2().
   */
  public boolean parseQuoted(boolean throwOnEOF)
    throws IOException
  {
    if (!matchChar('"'))
      return false;

    StringBuffer sb = stringBuf;
    sb.setLength(0);

    while (true)
    {
      if (this.skipNewline())
      {
        if (throwOnEOF)
          throw new ParseException2("Unterminated quoted String");
        else
          return true;
      }
      if (matchChar('"'))
        break;
      else if (matchChar('\\'))
      {
        if (matchChar('"'))
          sb.append('"');
        else if (matchChar('r'))
          sb.append('\r');
        else if (matchChar('n'))
          sb.append('\n');
        else if (matchChar('t'))
          sb.append('\t');
        else if (matchChar('\\'))
          sb.append('\\');
        else if (matchChar('u'))
        {
          while (matchChar('u'))  // grab next 'u's if they exist,
          {                       // else the 4 hex digits won't work.
          }
          parseHexDigits(0, 4);
          sb.append((char)longValue);
        }
        else if (! isAtNewline())
          sb.append((char)nextChar());
      }
      else
        sb.append((char)nextChar());
    }
    return true;
  }


  /**
   * Get the value of a Quoted String, possibly
   * containing escaped unicodes, and other backslashed chars
   * like newlines or quotes.
   * @return Value.
   */
  public String getStringValue2()
  {
    return stringBuf.toString();
  }

  /** Parse up to 'digits' hex digits into longValue, like
   * "4AE0".  If fewer digits are found, return whether
   * at least 'minDigits' were parsed.
   */
  private boolean parseHexDigits(int minDigits, int digits)
    throws IOException
  {
    longValue = 0;

    for (int i = 0; i < digits; i++)
    {
      if (!parseHexDigit())
      {
        if (i < minDigits)
          return false;
        else
          return true;
      }
      longValue <<= 4;
      longValue |= (digitValue & 0xF);
    }

    return true;
  }


  /** Quote a String using the rules of a double-quoted Java,
   * string literal.
   */
  public static String quote(String in)
  {
    StringBuffer out = new StringBuffer(in.length() + 3);
    out.append('"');
    for (int i = 0; i < in.length(); i++)
    {
      char c = in.charAt(i);
      if (c == '"')
        out.append("\\\"");
      else if (c == '\\')
        out.append("\\\\");
      else if (c == '\r')
        out.append("\\r");
      else if (c == '\n')
        out.append("\\n");
      else if (c == '\t')
        out.append("\\t");
      else if (c > 127)
      {
        out.append("\\u");
        appendHex(0xFFFF & (long)c, 4, out);
      }
      else
        out.append(c);
    }
    out.append('"');
    return out.toString();
  }


  /**
   * Append the hex digits of a long value to a StringBuffer.
   * @param v Value to append.
   * @param hexDigits Number of hex digits to append.
   * @param sb Buffer to append to.
   */
  private static void appendHex(final long v, final int hexDigits,
    final StringBuffer sb)
  {
    for (int i = hexDigits - 1; i >= 0; i--)
    {
      long c = (v>>(i * 4)) & 0xF;
      char hexDigit = hexDigit(c);
      sb.append(hexDigit);
    }
  }

  /**
   * Convert 0 - 15 to 0 - f.
   * @param c 4-bit integer.
   * @return hex Digit.
   */
  private static char hexDigit(long c)
  {
    c &= 0xF;
    if (c >= 10)
      return (char)(c + 'a' - 10);
    else
      return (char)(c + '0');
  }



  /**
   * Parse an identifier string, which can be used as a variable
   * or other generic symbol in a programming language.
   * The rules of parsing are:
   * it has to start with a letter, '_' or '$', then can be followed by
   * zero or more letters, digits, '_' and '$'.
   * There is no check for keywords or Strings like "true".
   * @return true if an identifier was found; getStringValue() returns it.
   * If no identifier is present, then return false.
   */
  public boolean parseIdentifier(TextParser parser)
    throws IOException
  {
    if (!matchLetter() && !matchChar('_') && !matchChar('$'))
      return false;

    StringBuffer sb = identBuf;
    sb.setLength(0);
    sb.append(getLastChar());

    while (matchLetter() || parseDigit() || matchChar('_') || matchChar('$'))
      sb.append(getLastChar());
    return true;
  }

  /**
   * Get the identifier found by parseIdentifier().
   * @return Symbol name.
   */
  public String getStringValue()
  {
   return identBuf.toString();
  }


  /**
   * Parse a word.  The word is a non-empty string of characters
   * above the space character.  The value is returned by getWord().
   */
  public boolean parseWord()
    throws IOException
  {
    if (peekChar() <= ' ')
      return false;
    StringBuffer sb = textBuf;
    sb.setLength(0);
    while (peekChar() > ' ')
      sb.append((char)nextChar());
    return true;
  }

  public String getWord()
  {
    return textBuf.toString();
  }


  /**
   * Parse a year/month/day date, where the month and day are optional,
   * optionally followed by hh:mm:ss.mmm am|pm timezone.  The
   * timezone allowed is a set of standard names and
   * possibly a numeric offset after that.
   * Set the date into the variable
   * in the class.  Get it with getDate();
   */
  public boolean parseDate()
    throws IOException
  {
    date = null;
    timezoneOffset = 0;
    long day;
    long month;
    long year=0;
    long hours=0;
    long minutes=0;
    long seconds=0;
    long milli=0;

    day = month = 1;
    hours = minutes = seconds = milli = 0;
    final int posMark = markPosition();

    if (! parseDigits())
    {
      resetToMark(posMark);
      return false;
    }
    year = longValue;
    if (longValue <= 99)
    {
      if (leadingZero)
        year += 2000;
      else
        year += 1900;
    }

    if (! matchChar('/'))
    {
      resetToMark(posMark);
      return false;
    }
    this.discardMark(posMark);

    if (! parseDigits())
    {} // empty
    else
    {
      month = longValue;
      if (! matchChar('/'))
      {} // empty
      else if (! parseDigits())
      {
      }
      else
      {
        day = longValue;
      }
    }

    boolean haveTime = false;
    int posTime = markPosition();

    if (matchChar(' ') &&
        parseDigits() &&
        matchChar(':'))
      haveTime = true;
    this.resetToMark(posTime);

    if (haveTime)
    {
      matchChar(' ');

      parseDigits();
      hours = longValue;
      matchChar(':');
      if (! parseDigits())
      {
      }
      else
      {
        minutes = longValue;
      }
      if (! matchChar(':'))
      {
      }
      else if (! parseInteger())
      {
      }
      else
      {
        seconds = longValue;
        if (! matchChar('.'))
        {
        }
        else
        {
          double sum = 0.0;
          double scale = 0.1;
          while (parseDigit())
          {
            sum += digitValue * scale;
            scale /= 10.0;
          }
          milli = (long)(sum * 1000);
        }
      }
    }

    final int ampmPos = markPosition();
    if (haveTime)
      matchChar(' ');
    if (matchToken("am") || matchToken("a"))
    {
      if (hours == 12)
        hours = 0;
      discardMark(ampmPos);
    }
    else if (matchToken("pm") || matchToken("p"))
    {
      if (hours != 12)
        hours += 12;
      discardMark(ampmPos);
    }
    else
    {
      resetToMark(ampmPos);
    }

    boolean haveGMT = false;
    int timeZonePos = markPosition();
    Calendar cal;
    if (haveTime)
      matchChar(' ');
    int ch = peekChar();
    if (! (ch == '+' || ch == '-') && ! isAsciiLetter(ch) || ! (haveGMT = parseTimezone()))
    {
      resetToMark(timeZonePos);
    }
    else
    {
      discardMark(timeZonePos);
    }
    if (haveGMT)
    {
      cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));// get GMT time zone.
    }
    else
      cal = Calendar.getInstance(); // this gets the default TimeZone.
    cal.set((int)year, (int)month - 1, (int)day, (int)hours,
    (int)minutes, (int)seconds);
    cal.set(Calendar.MILLISECOND, (int)milli);
    date = cal.getTime();
    long time = date.getTime();
    date.setTime(time - ((long)timezoneOffset * 60L * 1000L));
    return true;
  }

  /**
   * Get the Date that was parsed in the last call to parseDate().
   *
   * @return The date parsed, or null if none found or not parsed.
   */
  public Date getDate()
  {
    return date;
  }

  /**
   * Return true if the character is an ascii letter or
   * false otherwise.
   * @param ch
   */
  public static boolean isAsciiLetter(int ch)
  {
    return (ch >= 'a' && ch <= 'z'||
      (ch >= 'A' && ch <= 'Z'));
  }

  /**
   * Match a token string, ignoring case, followed by something besides
   * a letter.  For instance, matching "am" can match the
   * "am" in "amber", which is not desired, since it
   * should be followed by a space, non-ascii, non-letter.
   */
  public boolean matchToken(String str)
    throws IOException
  {
    final int pos = markPosition();
    if (matchStringIgnoreCase(str) && ! matchLetter())
    {
      discardMark(pos);
      return true;
    }
    else
    {
      resetToMark(pos);
      return false;
    }
  }

  /**
   * Match a named and/or numeric time zone.
   * Sets timezoneOffset with the total offset in minutes
   * east of Greenwich.
   * @return false if neither a name nor an offset is found.
   */
  boolean parseTimezone()
    throws IOException
  {
    timezoneOffset = 0;
    int hours = 0;
    int baseOffset = 0;
    boolean named = true;

    while (true)
    {
      // The first matching name wins.
      if (matchStringIgnoreCase("gmt"))
        baseOffset = 0;
      else if (matchStringIgnoreCase("utc"))
        baseOffset = 0;
      else if (matchStringIgnoreCase("ut"))
        baseOffset = 0;
      else if (matchStringIgnoreCase("u"))
        baseOffset = 0;
      else if (matchStringIgnoreCase("greenwich mean time"))
        baseOffset = 0;
      else if (matchStringIgnoreCase("edt"))
        baseOffset = -4;
      else if (matchStringIgnoreCase("eastern daylight time"))
        baseOffset = -4;
      else if (matchStringIgnoreCase("est"))
        baseOffset = -5;
      else if (matchStringIgnoreCase("eastern standard time"))
        baseOffset = -5;
      else if (matchStringIgnoreCase("cdt"))
        baseOffset = -5;
      else if (matchStringIgnoreCase("central daylight time"))
        baseOffset = -5;
      else if (matchStringIgnoreCase("cst"))
        baseOffset = -6;
      else if (matchStringIgnoreCase("central standard time"))
        baseOffset = -6;
      else if (matchStringIgnoreCase("mdt"))
        baseOffset = -6;
      else if (matchStringIgnoreCase("mountain daylight time"))
        baseOffset = -6;
      else if (matchStringIgnoreCase("mst"))
        baseOffset = -7;
      else if (matchStringIgnoreCase("mountain standard time"))
        baseOffset = -7;
      else if (matchStringIgnoreCase("pdt"))
        baseOffset = -7;
      else if (matchStringIgnoreCase("pacific daylight time"))
        baseOffset = -7;
      else if (matchStringIgnoreCase("pst"))
        baseOffset = -8;
      else if (matchStringIgnoreCase("pacific standard time"))
        baseOffset = -8;
      else if (matchStringIgnoreCase("nst"))
        baseOffset = 12;
      else if (matchStringIgnoreCase("sst"))
        baseOffset = 11;
      else if (matchStringIgnoreCase("aet"))
        baseOffset = 10;
      else if (matchStringIgnoreCase("jst"))
        baseOffset = 9;
      else if (matchStringIgnoreCase("ctt"))
        baseOffset = 8;
      else if (matchStringIgnoreCase("vst"))
        baseOffset = 7;
      else if (matchStringIgnoreCase("bst"))
        baseOffset = 6;
      else if (matchStringIgnoreCase("plt"))
        baseOffset = 5;
      else if (matchStringIgnoreCase("net"))
        baseOffset = 4;
      else if (matchStringIgnoreCase("eat"))
        baseOffset = 3;
      else if (matchStringIgnoreCase("art"))
        baseOffset = 2;
      else if (matchStringIgnoreCase("eet"))
        baseOffset = 1;
      else if (matchStringIgnoreCase("ect"))
        baseOffset = 1;
      else if (matchStringIgnoreCase("cat"))
        baseOffset = -1;
      else if (matchStringIgnoreCase("bet"))
        baseOffset = -3;
      else if (matchStringIgnoreCase("agt"))
        baseOffset = -3;
      else if (matchStringIgnoreCase("prt"))
        baseOffset = -4;
      else if (matchStringIgnoreCase("ast"))
        baseOffset = -9;
      else if (matchStringIgnoreCase("hst"))
        baseOffset = -10;
      else if (matchStringIgnoreCase("mit"))
        baseOffset = -11;
      else if (matchStringIgnoreCase("pht"))
        baseOffset = 0;
      else if (matchToken("z"))
        baseOffset = 0;
      else if (matchToken("a"))
        baseOffset = -1;
      else if (matchToken("m"))
        baseOffset = -12;
      else if (matchToken("n"))
        baseOffset = 1;
      else if (matchToken("y"))
        baseOffset = 12;
      else
      {
        named = false;
        break;
      }
      break; // Only the first match is used.
    }

    hours = baseOffset * 60;

    long offset = 0; // offset hours
    if (matchChar('+') && parseDigits())
      offset += longValue;
    else if (matchChar('-') && parseDigits())
      offset -= longValue;
    else if (! named)
      return false;

    // Offsets between -24 and 24 are hours, others are +-HHMM.

    if (offset > -24 && offset < 24)
      hours += (offset * 60);
    else
      hours += ((offset / 100) * 60) + offset % 100; // +-HHMM

    long minutes = 0;
    if (matchChar(':') && parseDigits())
    {
      if (offset < 0)
        minutes = - longValue; // add sign
      else
        minutes = longValue; // keep positive
    }

    timezoneOffset = hours + (int)minutes;
    return true;
  }

  /**
   * Format a date consistently.
   * @param date
   * @return A String of the form year/month, followed by /day if
   * the day is not 1, then hours:minutes if the time is not midnight,
   * :seconds and .milliseconds if non-0, and finally the raw offset
   * of the time zone, e.g. 2004/1/2 1:2:3.015-0800.
   */
  public static String formatDate(Date date)
  {
    StringBuffer sb = new StringBuffer();
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    int y = cal.get(Calendar.YEAR);
    int m = cal.get(Calendar.MONTH) + 1;
    int d = cal.get(Calendar.DATE);

    sb.append(y);
    sb.append('/');
    sb.append(m);
    if (d != 1)
    {
      sb.append('/');
      sb.append(d);
    }

    int h = cal.get(Calendar.HOUR_OF_DAY);
    int mi = cal.get(Calendar.MINUTE);
    int s = cal.get(Calendar.SECOND);
    int ms = cal.get(Calendar.MILLISECOND);
    if (h != 0 || mi != 0 || s != 0 || ms != 0)
    {
      if (sb.length() > 0)
        sb.append(' ');
      sb.append(h);
      sb.append(':');
      sb.append(mi);
    }
    if (s != 0 || ms != 0)
    {
      sb.append(':');
      sb.append(s);
    }
    if (ms != 0)
    {
      sb.append('.');
      ms %= 1000;
      if (ms < 10)
        sb.append("00");
      else if (ms < 100)
        sb.append('0');
      sb.append(ms);
    }

    TimeZone tz = cal.getTimeZone();
    appendTimezone(sb, (long)tz.getRawOffset());

    return sb.toString();
  }

  /**
   * Pretty print a timezone offset, e. g. "-0800"
   * appended to a StringBuffer.
   */
  private static void appendTimezone(StringBuffer sb, long timezoneOffset)
  {
    boolean negTimezone = false;
      if (timezoneOffset < 0)
      {
        negTimezone = true;
        timezoneOffset = -timezoneOffset;
      }
      long minutes = timezoneOffset / 60000L;
      long hours = minutes / 60;
      minutes %= 60;
      sb.append((negTimezone?"-":"+"));
      appendPadded(sb, (int)hours, 2);
      appendPadded(sb, (int)minutes, 2);
  }

  /**
   * Append integer to a StringBuffer, zero padding.
   * @param sb StringBuffer to which to append the integer.
   * @param i Integer to append.
   * @param minWidth Minimum number of characters to use.  If i has
   *    more digits than this number, then ignore minWidth's
   *    control over padding.
   */
  private static void appendPadded(StringBuffer sb, int i, int minWidth)
  {
    int width = digitCount(i);
    if (i < 0)
    {
      sb.append('-');
      i = -i;
    }
    for (int j = width; j < minWidth; j++)
      sb.append("0");
    appendInt(sb, i);
  }

  /** Return the number of digits required to print the
   * passed integer.  Return 1 if i is 0.  Extra space is
   * used for minus sign.
   */
  private static int digitCount(int i)
  {
    if (i == 0)
      return 1;
    int n = 0;
    if (i < 0)
    {
      n++;
      i = -i;
    }
    while (i > 0)
    {
      n++;
      i /= 10;
    }
    return n;
  }

  /* Append an integer value to the buffer. */
  private static void appendInt(final StringBuffer sb, final int val)
  {
    if (val == 0)
      sb.append('0');
    else if (val < 0)
    {
      sb.append('-');
      appendDigits(sb, -val);
    }
    else
      appendDigits(sb, val);
  }

  /**
   * Recursive part of appendInt().
   * @param sb
   * @param val Assumed positive integer.
   */
  private static void appendDigits(final StringBuffer sb, final int val)
  {
    if (val >= 10)
      appendDigits(sb, val / 10);
    sb.append((char)('0' + (val % 10)));
  }



  /**
   * Advance past the whitespace and stop at the first
   * non-white character.
   *
   * @return true if any whitespace was skipped, or false
   * if none skipped and the next character is not whitespace.
   * Whitespace is any character less than 0x21, including
   * newline, cr, space, tab, etc.
   */
  public boolean skipWhitespace()
    throws IOException
  {
    if (pos == bufLen)
      if (!fill())
        return false;
    char b = charBuf!=null?charBuf[pos]:(char)((char)byteBuf[pos] & 0xFF);
    if (b > ' ')
      return false;
    while (true)
    {
      if (pos == bufLen)
        if (!fill())
          break;
      b = charBuf!=null?charBuf[pos]:(char)((char)byteBuf[pos] & 0xFF);

      if (b > ' ')
        break;
      else
        pos++;
    }
    return true;
  }


  /**
   * If a newline is at position, then skip it.
   * Handles both UNIX \n and Windows chars.
   * Move past the newline.
   * If end of input, return true without skipping.
   *
   * @return true if newline skipped or end of input.
   */
  public boolean skipNewline()
    throws IOException
  {
    if (pos == bufLen)
      if (!fill())
        return true;
    char b = charBuf!=null?charBuf[pos]:(char)((char)byteBuf[pos] & 0xFF);
    if (b == '\n')
    {
      pos++;
      return true;
    }
    if (b == '\r')
    {
      pos++;
      matchChar('\n');
      return true;
    }
    return false;
  }

  /** Read the next non-newline character.
   * Return -1 at a line end or at the end of input.
   */
  public int readNonNewlineChar()
    throws IOException
  {
    if (pos == bufLen)
      if (!fill())
        return -1;
    char b = charBuf!=null?charBuf[pos]:(char)((char)byteBuf[pos] & 0xFF);
    if (b == '\r' || b == '\n')
      return -1;
    else
    {
      pos++;
      return (int)b;
    }
  }


  /**
   * Return true if a newline is at position, otherwise false.
   * Do not advance input.  Handles both UNIX and Windows chars.
   * Return true at end of input.
   */
  public boolean isAtNewline()
    throws IOException
  {
    if (pos == bufLen)
      if (!fill())
        return true;

    char b = charBuf!=null?charBuf[pos]:(char)((char)byteBuf[pos] & 0xFF);
    if (b == '\n')
    {
      return true;
    }
    if (b == '\r')
    {
      return true;
    }
    return false;
  }


  /**
   * Scan ahead until end-of-line character.
   * It can be either <CR> or <LF>.
   * @return true if line end or end of input found after at least
   * one character, false if already at eof.
   * The position will be before any line end characters.
   */
  public boolean skipToLineEnd()
    throws IOException
  {
    if (pos == bufLen)
      if (!fill())
        return false;
    char b;
    while (true)
    {
      if (pos == bufLen)
        if (!fill())
          return true;
      b = charBuf!=null?charBuf[pos]:(char)((char)byteBuf[pos] & 0xFF);

      if (b == '\r' || b == '\n')
        return true;

      pos++;
    }
  }

  /**
   * Skip the rest of a line.
   * Same as skipToLineEnd(), but also skip the line end.
   * @return true if line end found, false if eof.
   */
  public boolean skipLine()
    throws IOException
  {
    if (skipToLineEnd())
    {
      skipNewline();
      return true;
    }
    return false;
  }


  /**
   * Write marked characters into a Writer.
   * Starting from the marked start position,
   * skip to the line end.
   * The line end characters are neither written
   * nor advanced past.
   * @param out Character writer to get characters.
   * @return true if line end found, false if eof.
   */
  public boolean writeMarked(Writer out)
    throws IOException
  {
    int saveLen = markPos == -1 ? -1 : pos - markPos;
    // If no mark then make a new mark.
    // If there is a mark then make a new relative submark.
    // This allows us to backup to before this locally matched string.
    if (markPos == -1)
      markPos = pos;
    int markStart = pos - markPos;
    if (!skipToLineEnd())
    {
      // No line end found.
      if (saveLen == -1)
        markPos = -1;
      return false;
    }
    int markEnd = pos - markPos;
    int len = markEnd - markStart;
    int startPos = markPos + markStart;
    if (charBuf == null)
    {
      for (int i = 0; i < len; i++)
        out.write(byteBuf[startPos + i] & 0xFF);
    }
    else
      out.write(charBuf, startPos, len);
    // If there was no mark at the beginning then remove the mark.
    if (saveLen == -1)
      markPos = -1;
    return true;
  }

  /**
   * Write marked characters into a Writer.
   * Starting from the marked start position,
   * skip to the line end.
   * Also skip the line end characters, which are
   * written as well.
   * @param out Character writer to get characters.
   * @return true if line end found, false if eof.
   */
  public boolean writeMarkedLine(Writer out)
    throws IOException
  {
    int saveLen = markPos == -1 ? -1 : pos - markPos;
    if (markPos == -1)
      markPos = pos;
    int markStart = pos - markPos;
    if (!skipToLineEnd())
    {
      if (saveLen == -1)
        markPos = -1;
      return false;
    }
    skipNewline();
    int markEnd = pos - markPos;
    int len = markEnd - markStart;
    int startPos = markPos + markStart;
    if (charBuf == null)
    {
      for (int i = 0; i < len; i++)
        out.write(byteBuf[startPos + i] & 0xFF);
    }
    else
      out.write(charBuf, startPos, len);
    if (saveLen == -1)
      markPos = -1;
    return true;
  }

  /**
   * Write marked characters up to the line end into an OutputStream.
   * @param out OutputStream to get characters.
   * @return true if line end found, false if eof.
   */
  public boolean writeMarkedBytes(OutputStream out)
    throws IOException
  {
    int saveLen = markPos == -1 ? -1 : pos - markPos;
    // If no mark then make a new mark.
    // If there is a mark then make a new relative submark.
    // This allows us to backup to before this locally matched string.
    if (markPos == -1)
      markPos = pos;
    int markStart = pos - markPos;
    if (!skipToLineEnd())
    {
      // No line end found.
      if (saveLen == -1)
        markPos = -1;
      return false;
    }
    int markEnd = pos - markPos;
    int len = markEnd - markStart;
    int startPos = markPos + markStart;
    if (charBuf != null)
    {
      for (int i = 0; i < len; i++)
      {
        byte b = (byte)charBuf[startPos + i];
        out.write(b);
      }
    }
    else
    {
      out.write(byteBuf, startPos, len);
    }
    // If there was no mark at the beginning then remove the mark.
    if (saveLen == -1)
      markPos = -1;
    return true;
  }

  /**
   * Write marked characters up to and including the line end
   * into an OutputStream.
   * @param out OutputStream to get characters.
   * @return true if line end found, false if eof.
   */
  public boolean writeMarkedLineBytes(OutputStream out)
    throws IOException
  {
    if (this.byteBuf == null)
      throw new RuntimeException("cannot write from char buf to OutputStream in this version");

    int saveLen = markPos == -1 ? -1 : pos - markPos;
    // If no mark then make a new mark.
    // If there is a mark then make a new relative submark.
    // This allows us to backup to before this locally matched string.
    if (markPos == -1)
      markPos = pos;
    int markStart = pos - markPos;
    if (!skipToLineEnd())
    {
      // No line end found.
      if (saveLen == -1)
        markPos = -1;
      return false;
    }
    skipNewline();
    int markEnd = pos - markPos;
    int len = markEnd - markStart;
    int startPos = markPos + markStart;
    if (charBuf != null)
    {
      for (int i = 0; i < len; i++)
      {
        byte b = (byte)charBuf[startPos + i];
        out.write(b);
      }
    }
    else
    {
      out.write(byteBuf, startPos, len);
    }
    // If there was no mark at the beginning then remove the mark.
    if (saveLen == -1)
      markPos = -1;
    return true;
  }


  /**
   * Parse a line into a String, not including
   * the newline.
   * Scan ahead until newline character.
   * It can be <LF>, <CR> or <CRLF>.
   * @return the line, or null if at eof.
   *
   * The position will be past any line end characters.
   */
  public String getLine()
    throws IOException
  {
    int mark = markPosition();
    String got = null;
    if (skipToLineEnd())
    {
      got = getMarkedText(mark);
      skipNewline();
    }
    this.discardMark(mark);
    return got;
  }


  /**
   * Get a range of characters from the marked position forward.
   * If savedMark is -1, then the range is markPos to pos (the current
   * position).
   * @param savedMark Offset from markPos to start, or -1
   *   for beginning at markPos.
   * @return String with the characters, not including
   * the characters up to and including the saveMark.
   */
  public String getMarkedText(int savedMark)
    throws IOException
  {
    int start = markPos + (savedMark == -1 ? 0 : savedMark);
    int len = pos - markPos - (savedMark == -1 ? 0 : savedMark);
    return charBuf != null ?
      new String(charBuf, start, len) :
      new String(byteBuf, start, len);
  }




  /**
   * Parse a digit.  Set the digit into
   * digitValue if parsed.
   * @see getDigit()
   */
  public boolean parseDigit()
    throws IOException
  {
    int c = peekChar();
    if (c < '0' || c > '9')
      return false;
    digitValue = c - '0';
    lastChar = (char)c;
    pos++;
    return true;
  }

  /** Get the digit found by parseDigit(). */
  public int getDigit()
  {
    return this.digitValue;
  }

  public void setDigit(int i)
  {
    this.digitValue = i;
  }

  /**
   * Parse an Ascii (Latin) letter.
   * @see getLastChar()
   */
  public boolean matchLetter()
    throws IOException
  {
    int c = peekChar();
    if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
    {
      lastChar = (char)c;
      pos++;
      return true;
    }
    else
      return false;
  }


  /**
   * Match a particular character at the current position.
   *
   * @param b character to match.
   *
   * @return true if it matched.
   */
  public boolean matchChar(char b)
    throws IOException
  {
    if (pos == bufLen)
      if (!fill())
        return false;

    if ((charBuf!=null?charBuf[pos]:(char)(((char)byteBuf[pos]) & 0xFF)) != b)
    {
      return false;
    }

    pos++;
    lastChar = b;
    return true;
  }


  /**
   * Match a particular character at the current position,
   * ignoring case.
   *
   * @param b character to match.
   *
   * @return true if it matched.  The matched character, in lower case,
   *    is found in getLastChar().
   */
  public boolean matchCharIgnoreCase(char b)
    throws IOException
  {
    if (pos == bufLen)
      if (!fill())
        return false;
    char b2 = charBuf!=null?charBuf[pos]:(char)((char)byteBuf[pos] & 0xFF);
    if (b2 >= 'A' && b2 <= 'Z')
      b2 = (char)(b2 + 'a' - 'A');
    if (b >= 'A' && b <= 'Z')
      b = (char)(b + 'a' - 'A');
    if (b2 != b)
      return false;

    pos++;
    lastChar = b;
    return true;
  }


  /**
   * Match a char range at the current position.
   *
   * @param lower Lowest character to match.
   * @param upper Highest character to match.
   *
   * @return true if it matched.
   */
  public boolean matchCharRange(char lower, char upper)
    throws IOException
  {
    if (pos == bufLen)
      if (!fill())
        return false;
    char b = charBuf!=null?charBuf[pos]:(char)((char)byteBuf[pos] & 0xFF);
    if (b >= lower && b <= upper)
    {
      pos++;
      lastChar = b;
    }
    else
      return false;
    return true;
  }


  /**
   * Match any character that is found in the passed
   * string of candidates.  For instance, if str is "ABC"
   * then match if the character is 'A' or 'B' or 'C'.
   *
   * @param str Candidate characters in a string.
   *
   * @return true if it matched.
   */
  public boolean matchAnyChar(String str)
    throws IOException
  {
    if (pos == bufLen)
      if (!fill())
        return false;
    char b = charBuf!=null?charBuf[pos]:(char)((char)byteBuf[pos] & 0xFF);
    int len = str.length();
    for (int i = 0; i < len; i++)
    {
      if (str.charAt(i) == b)
      {
        pos++;
        lastChar = b;
        return true;
      }
    }

    return false;
  }


  /**
   * Match the current character to a character in the array
   * of charAnys.
   * Return true if it is in the array and leave the
   * input pointer one character later.  Return false
   * if none of the tested candidates match.
   *
   * @param charAnys An array of character.  If any match,
   * then matchAnyOf() returns true.
   *
   * @return true if there was a match and it consumed
   * an input character.  If the next character is not matched,
   * return false.
   */
  public boolean matchAnyOf(char[] charAnys)
    throws IOException
  {
    if (pos == bufLen)
      if (!fill())
        return false;
    char b = charBuf!=null?charBuf[pos]:(char)((char)byteBuf[pos] & 0xFF);
    for (char chars : charAnys)
    {
      if (chars == b)
      {
        pos++;
        lastChar = b;
        return true;
      }
    }

    return false;
  }



  /**
   * Get the next character to be read, without
   * reading it off the input.
   */
  public int peekChar()
    throws IOException
  {
    if (pos == bufLen)
      if (!fill())
        return -1;
    char b = charBuf!=null?charBuf[pos]:(char)((char)byteBuf[pos] & 0xFF);
    return b;
  }


  /**
   * Read the next character off the input.
   * Return -1 at the end of input.
   */
  public int nextChar()
    throws IOException
  {
    if (pos == bufLen)
      if (!fill())
        return -1;
    lastChar = charBuf!=null?charBuf[pos++]:(char)((char)byteBuf[pos++] & 0xFF);
    return lastChar;
  }

  /**
   * Advance input pointer past current character,
   * and get the character there without advancing the
   * input pointer further.  This is useful for parsing
   * key-value sequences.
   *
   * In other words, advance past current character
   * and peek at the character then.  Returns same
   * result as nextChar() followed by peekChar(),
   * except it is a bit faster.
   *
   * @return next character or -1.
   */
  public int advanceAndPeek()
    throws IOException
  {
    if (pos == bufLen)
      if (!fill())
        return -1;
    pos++;
    if (pos == bufLen)
      if (!fill())
        return -1;
    lastChar = charBuf!=null?charBuf[pos]:(char)((char)byteBuf[pos] & 0xFF);
    return lastChar;
  }

  /**
   * Get the character matched by the most recent call
   * to one of the matchChar...() methods.
   */
  public char getLastChar()
  {
    return lastChar;
  }


  /**
   * Return true if the input is at EOF.
   */
  public boolean isEof()
    throws IOException
  {
    if (pos == bufLen)
      if (!fill())
        return true;
    return false;
  }


  /**
   * Mark the current position so it can be later
   * backed up to using resetToMark(), or released
   * using discardMark().
   *
   * A markPosition(), resetToMark(), discardMark() structure
   * can be nested like nested parens, but not interleaved.
   *
   * A convenient way to make a quick backup method is:
   *
   *  int m = parser.markPosition();
   *
   *  ... // Your code
   *
   *  if (xxx)
   *    parser.discardMark(m);
   *  else
   *    parser.resetToMark(m);
   *
   * @return relative position from the last marked position,
   *   or -1 if no last marked position.
   */
  public int markPosition()
  {
    if (markPos == -1)
    {
      markPos = pos;
      return -1;
    }
    else
    {
      return pos - markPos;
    }
  }


  /**
   * Unmark a marked input.
   *
   * @param saveLen -1, or relative position previously
   *   returned by markPosition().
   */
  public void discardMark(int saveLen)
  {
    if (saveLen == -1)
    {
      if (markPos == -1)
      {
        throw new RuntimeException("unmarkForBackup() without markForBackup().");
      }
      // Remove the absolute mark.
      markPos = -1;
    }
    else
    {
      // Mark is relative to a mark, so don't remove the mark.
      if (saveLen > pos - markPos)
      {
        throw new RuntimeException("backupSave > pos - backupPos");
      }
      if (saveLen < 0)
      {
        throw new RuntimeException("backupSave < 0");
      }
    }
  }


  /**
   * Backup to the marked state previously set by
   * markPosition().
   * @param saveLen -1, or relative position previously
   *   returned by markPosition().
   */
  public void resetToMark(int saveLen)
  {
    if (saveLen == -1)
    {
      if (markPos == -1)
      {
        throw new RuntimeException("backup() without markForBackup().");
      }
      // Remove the absolute mark after backup.
      pos = markPos;
      markPos = -1;
    }
    else
    {
      // Mark is relative to a mark, so don't remove the mark.
      if (saveLen > pos - markPos)
      {
        throw new RuntimeException("backupSave > pos - backupPos");
      }
      if (saveLen < 0)
      {
        throw new RuntimeException("backupSave < 0");
      }
      pos = markPos + saveLen;
    }
  }

  /**
   * Return true if parser is currently marked for
   * backup.
   */
  public boolean isMarked()
  {
    return markPos != -1;
  }

  /**
   * Make more characters available in the charBuf, shifting as necessary.
   * Mark is also shifted.
   *
   * @return true if success, false if no more characters in reader.
   */
  private boolean fill()
    throws IOException
  {
    if (pos != bufLen)
      throwParseError("Internal parser error: pos != len in fill");
    boolean checkOK = false;
    if (charBuf != null)
    {
      if (reader != null)
        checkOK = true;
    }
    else
    {
      if (inputStream != null)
        checkOK = true;
    }
    if (!checkOK)
      return false;

    if (bufLen == (charBuf != null?charBuf.length:byteBuf.length))
    {
      if (markPos != -1)
      {
        if (markPos > 0)
        {
          // Move the marked characters to position 0 to allow filling.
          // Move the rest of the buffer, from mark to end, down to 0.
          if (charBuf != null)
            System.arraycopy(charBuf, markPos, charBuf, 0, bufLen - markPos);
          else
            System.arraycopy(byteBuf, markPos, byteBuf, 0, bufLen - markPos);
          pos -= markPos;
          bufLen -= markPos;
          markPos = 0;
        }
        else
        {
          // Mark position is 0.  So make the buffer bigger.
          if (charBuf != null)
          {
            char bigger[] = new char[charBuf.length * 2];
            System.arraycopy(charBuf, 0, bigger, 0, charBuf.length);
            charBuf = bigger;
          }
          else
          {
            byte bigger[] = new byte[byteBuf.length * 2];
            System.arraycopy(byteBuf, 0, bigger, 0, byteBuf.length);
            byteBuf = bigger;
          }
        }
      }
      else
      {
        bufLen = 0;
        pos = 0;
      }
    }
    int goodChars;

    if (charBuf != null)
      goodChars = reader.read(charBuf, bufLen, charBuf.length - bufLen);
    else
      goodChars = inputStream.read(byteBuf, bufLen, byteBuf.length - bufLen);
    if (goodChars == -1)
      return false;
    bufLen += goodChars;
    return true;
  }


  /**
   * Throw an exception for error reporting.
   * In the message, include 120 characters or until three line ends are reached.
   * Also include up to 30 already-parsed characters immediately preceding
   * the current position, with the string "@PARSE_POSITION@" inserted
   * at the current parse location.
   *
   * @param message
   * @throws ParseException2 always.
   */
  public void throwParseError(String message)
    throws ParseException2
  {
    // Clamp the length and position to the buffer.
    if (bufLen < 0)
      bufLen = 0;
    if (bufLen > getBufferLength())
      bufLen = getBufferLength();
    if (pos < 0)
      pos = 0;
    if (pos > bufLen)
      pos = bufLen;

    StringBuffer sb = new StringBuffer();
    int startBack = pos - 30;
    if (startBack < 0)
      startBack = 0;
    for (int i = startBack; i < pos; i++)
    {
      sb.append(charAt(i));
    }
    sb.append("@PARSE_POSITION@");
    int strLen = 0;
    int newlines = 0;
    for (int i = pos; i < bufLen; i++)
    {
      if (++strLen > 120)
        break;
      char b = charAt(i);
      if (b == '\n')
      {
        newlines++;
      }
      if (newlines > 3)
        break;
      sb.append(b);
    }
    throw new ParseException2("Syntax error: " + message + ":\r\n"+ sb);
  }

  private char charAt(int i)
  {
    return charBuf!=null?charBuf[i]:(char)((char)byteBuf[i] & 0xFF);
  }

  public int getBufferLength()
  {
    return charBuf!=null?charBuf.length:byteBuf.length;
  }

  /** Ensure that readers are closed etc. */
  public void close()
    throws IOException
  {
    charBuf = null;
    byteBuf = null;
    identBuf = null;
    stringBuf = null;
    textBuf = null;
    if (reader != null)
    {
      reader.close();
    }
    else if (inputStream != null)
    {
      inputStream.close();
    }
  }

  /**
   * Notify all listeners that the current input position
   * has parsed text and now contains new, interesting
   * text.  This method should be called by the parser after it
   * parses such text.
   */
  public void notifyListeners()
  {
    if (this.listeners == null)
      return;
    for (int i = 0; i < this.listeners.size(); i++)
    {
      ParseListener listener = (ParseListener)listeners.elementAt(i);
      listener.onParse(this);
    }
  }


  /**
   * Register a listener to be notified when the
   * end of a parse production is reached.
   *
   * @param listener to add.
   */
  public synchronized void addListener(ParseListener listener)
  {
    if (this.listeners == null)
    {
      listeners = new Vector();
    }
    this.listeners.addElement(listener);
  }

  /**
   * Remove this listener from the list of listeners.
   */
  public synchronized void removeListener(ParseListener listener)
  {
    if (this.listeners == null)
      return;
    this.listeners.removeElement(listener);
  }

  static final String COPYRIGHT =
    "(C) Copyright 1999-2003 Example Author. All Rights Reserved.";

  public static void print(Object obj)
  {
    System.out.println(obj);
  }

}

// End TextParser.java
