/*
 * Icon that fills a small solid triangle in a given colour, black by default, pointing right when
 * dir is positive and left otherwise.
 */
package com.welmelix.quabevik.ui.calendar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class ArrowIcon implements Icon
{
  protected int dir;
  protected Color color;

  public ArrowIcon(int dir)
  {
    this(dir, new Color(0, 0, 0));
  }

  public ArrowIcon(int dir, Color color)
  {
    super();
    this.dir = dir;
    this.color = color;
  }

  public int getIconHeight()
  {
    return 9;
  }

  public int getIconWidth()
  {
    return 5;
  }

  public void paintIcon(Component c, Graphics g, int x, int y)
  {
    g.setColor(color);
    int h = getIconHeight();
    int w = getIconWidth();

    if (dir > 0)
    {
      // Column i runs from y+i to y+h-i, so the first column is tallest and each next one loses a
      // pixel at both ends; column 4 covers only y+4 to y+5.
      for (int i = 0; i < w; i++)
      {
        int x1 = x + i;
        int y1 = y + i;
        int y2 = y + h - i;
        g.drawLine(x1, y1, x1, y2);
      }
    }
    else
    {
      // Mirror image: drawing at x+w-1-i puts the tallest column, i=0, at the right edge, so the
      // point faces left.
      for (int i = w-1; i >= 0; i--)
      {
        int x1 = x + w - 1 - i;
        int y1 = y + i;
        int y2 = y + h - i;
        g.drawLine(x1, y1, x1, y2);
      }
    }
  }
}
