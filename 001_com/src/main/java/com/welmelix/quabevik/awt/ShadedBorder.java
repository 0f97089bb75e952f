/*
 * Draws a 1-pixel bevel on the top and left edges and a 6-pixel drop shadow on the right and
 * bottom edges. The shadow fades through GREY1 to GREY4 and then to a blend of GREY4 with the
 * background colour. The shadow strips are first filled with the background so the area around the
 * offset shadow matches the surface behind. Translation and colour on the Graphics are restored
 * before returning.
 */
package com.welmelix.quabevik.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

public class ShadedBorder extends EmptyBorder {

   public static final Color                 WHITE = new Color(255, 255, 255);
   public static final Color                 LEFT_TOP = new Color(241, 239, 226);
   public static final Color                 RIGHT_BOTTOM = new Color(157, 157, 161);   
   public static final Color                 GREY1 = new Color(113, 111, 100);
   public static final Color                 GREY2 = new Color(142, 142, 142);
   public static final Color                 GREY3 = new Color(171, 171, 171);
   public static final Color                 GREY4 = new Color(212, 212, 212);  
   public static final Color                 GREY5 = new Color(241, 241, 241);  
  
   protected Color                           background;
   protected Color                           blended;
   
   public ShadedBorder() {
      this(WHITE);
   }
   
   public ShadedBorder(Color background) {
      // Insets are top 1, left 1, bottom 6, right 6.
      super(1, 1, 6, 6);
      this.background = background;
      // Computed once, with no setter. For WHITE, (255+212)/2 gives 233 on each channel.
      blended = blend(background, GREY4);
   }

   public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

      Color oldColor = g.getColor();
      // Makes every following coordinate relative to the border's own corner; this is undone
      // below.
      g.translate(x, y);

      g.setColor(background);
      g.fillRect(width-6, 0, 6, height);
      g.fillRect(0, height-6, width, 6);

      g.setColor(LEFT_TOP);
      g.fillRect(0, 0, width-5, 1);
      g.fillRect(0, 0, 1, height-5);

      g.setColor(RIGHT_BOTTOM);
      g.fillRect(1, height-6, width-6, 1);
      g.fillRect(width-6, 1, 1, height-6);

      g.setColor(GREY1);
      g.fillRect(0, height-5, width-4, 1);
      g.fillRect(width-5, 0, 1, height-5);

      g.setColor(GREY2);
      // The shadow rows start at x=6 and the columns at y=6, so background shows at the
      // bottom-left and top-right, which offsets the shadow.
      g.fillRect(6, height-4, width-9, 1);
      g.fillRect(width-4, 6, 1, height-10);

      g.setColor(GREY3);
      g.fillRect(6, height-3, width-8, 1);
      g.fillRect(width-3, 6, 1, height-9);
      // Short diagonals round off the shadow's bottom-right corner.
      g.drawLine(width-5, height-3, width-3, height-5);

      g.setColor(GREY4);
      g.fillRect(6, height-2, width-7, 1);
      g.fillRect(width-2, 6, 1, height-8);
      g.drawLine(width-4, height-2, width-2, height-4);

      g.setColor(blended);
      g.fillRect(6, height-1, width-6, 1);
      g.fillRect(width-1, 6, 1, height-7);
      g.drawLine(width-3, height-1, width-1, height-3);

      g.setColor(background);
      // Resets the outermost corner pixels to background to finish the rounded corner.
      g.fillRect(width-2, height-1, 2, 1);
      g.fillRect(width-1, height-2, 1, 2);
      
      g.translate(-x, -y);
      g.setColor(oldColor);
   }

   /**
    * Every pixel of the insets is painted by paintBorder, so the border reports itself opaque.
    */
   public boolean isBorderOpaque() {
      return true;
   }
   
   //--- UTILITIES -----------------------------------------------------
   
   protected Color blend(Color c1, Color c2) {
      // Integer average per channel; the resulting colour is fully opaque whatever the inputs'
      // alpha.
      return new Color((c1.getRed() + c2.getRed()) / 2,
                       (c1.getGreen() + c2.getGreen()) / 2,
                       (c1.getBlue() + c2.getBlue()) / 2);
   }
}
