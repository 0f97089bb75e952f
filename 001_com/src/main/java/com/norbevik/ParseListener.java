package com.norbevik;

/**
 * Told by a TextParser each time it reaches the end of a parse production.
 */
public interface ParseListener
{
  /**
   * Receives the parser that reached the end of the production.
   */
  void onParse(TextParser parser);
}
