package com.norbevik;

import java.io.IOException;

/**
 * Thrown by the TextParser on a syntax error.
 */
public class ParseException2 extends IOException
{
  /**
   * An IOException, so syntax errors pass through the same throws clauses as read errors.
   */
  public ParseException2(String message)
  {
    super(message);
  }
}
