/*
 * Gathers the shared palette as public constants built from red, green and blue components written
 * in hex (0x00 to 0xFF), so panels name one colour instead of repeating RGB values. A Color cannot
 * be changed after it is built, so every user sees the same values. In the calendar classes, WHITE
 * fills panels and blank cells, TAN marks a selected date and LIGHT_BLUE_GREY marks visit dates.
 * GREY_BLUE backs the month header, and BLACK and GREY colour date text for the current month and
 * other months.
 */
package com.welmelix.quabevik.ui;

import java.awt.Color;

public class Colors
{
  public static final Color LIGHT_GREY = new Color(0xDF, 0xDF, 0xDF);
  public static final Color FAINT_GREY = new Color(0xF3, 0xF3, 0xF3);
  public static final Color WHITE = new Color(0xFF, 0xFF, 0xFF);
  public static final Color FAINT_BLUE = new Color(0xE2, 0xE8, 0xF3);
  public static final Color DARK_RED = new Color(0xB4, 0x00, 0x00);
  public static final Color RED = new Color(0xFF, 0x00, 0x00);
  public static final Color BLACK = new Color(0x00, 0x00, 0x00);
  public static final Color GREY = new Color(0xC8, 0xC8, 0xC8);
  public static final Color TAN = new Color(0xFF, 0xE7, 0x9C);
  public static final Color GREY_BLUE = new Color(0xD7, 0xD7, 0xE5);
  public static final Color LIGHT_MELON = new Color(0xFF, 0xFF, 0xD6);
  public static final Color BLUE_GREY = new Color(0x70, 0x6F, 0x91);
  public static final Color LIGHT_BLUE_GREY = new Color(0xA8, 0xA7, 0xBF);

  public static final Color BGL    = new Color(0xFB, 0xE6, 0x94);
  /**
   * Same components as BURNT_ORANGE, but a separate constant, so changing one leaves the other as
   * it is.
   */
  public static final Color BGD    = new Color(0xEE, 0x95, 0x15);
  public static final Color BGM    = new Color(0xF0, 0xA5, 0x2E);
  public static final Color MGREY  = new Color(0x96, 0x96, 0x96);
  public static final Color DGREY  = new Color(0x64, 0x64, 0x64);
  public static final Color MELON  = new Color(0xFF, 0xF4, 0xBC);
  /**
   * Same components as GREYMELON; each must be edited on its own.
   */
  public static final Color SMELON = new Color(0xE1, 0xD6, 0x9E);
  public static final Color DMELON = new Color(0xBC, 0x76, 0x12);

  public static final Color DGREY_BLUE = new Color(0xB4, 0xB4, 0xC8);

  public static final Color FAINT_GREEN = new Color(0xBD, 0xE8, 0xBF);
  public static final Color GREEN = new Color(0x51, 0xBA, 0x55);
  public static final Color DARK_GREEN = new Color(0x27, 0x61, 0x2B);
  public static final Color GAP_TEXT = new Color(0x9E, 0x58, 0x00);
  public static final Color BURNT_ORANGE = new Color(0xEE, 0x95, 0x15);

  public static final Color BGL2 = new Color(0xE1, 0xE2, 0xEC);
  public static final Color BGD2 = new Color(0x95, 0x93, 0xB1);

  public static final Color DARK_BLUE_GREY = new Color(0x7C, 0x7C, 0x94);

  /**
   * All three components are 0xFF, the same as WHITE.
   */
  public static final Color LMELON = new Color(0xFF, 0xFF, 0xFF);
  public static final Color GREYMELON = new Color(0xE1, 0xD6, 0x9E);

  public static final Color PURPLE = new Color(0x99, 0x99, 0xCC);
  public static final Color DPURPLE = new Color(0x47, 0x47, 0x8F);

  public static final Color BROWN = new Color(0x5A, 0x31, 0x08);
  public static final Color DBROWN = new Color(0x31, 0x21, 0x10);
  public static final Color LBROWN = new Color(0x8C, 0x6B, 0x39);
}
