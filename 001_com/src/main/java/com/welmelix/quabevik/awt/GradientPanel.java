/*
 * Paints a two-colour linear gradient over the panel's area inside its insets, in one of four
 * directions. The colours and direction live in fields set by the constructors or setters, and
 * paintComponent reads them on every paint. The setters only store values, so a change shows at
 * the next paint. If the panel is not opaque, or either colour is null, painting falls back to
 * plain JPanel behaviour.
 */
package com.welmelix.quabevik.awt;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class GradientPanel extends JPanel {

   /**
    * Values for direction. Any value other than LEFT_TO_RIGHT, DIAGONAL_DOWN or DIAGONAL_UP paints
    * top to bottom, because of the final else branch.
    */
   public static final int LEFT_TO_RIGHT = 0;
   public static final int TOP_TO_BOTTOM = 1;
   public static final int DIAGONAL_DOWN = 2;
   public static final int DIAGONAL_UP   = 3;
   
   protected Color               color1;
   protected Color               color2;
   protected Insets              defaultInsets = new Insets(0,0,0,0);
   
   protected int                 direction;

   /**
    * Both colours stay null here, so the panel paints like a plain JPanel until both are set;
    * direction starts as 0, which is LEFT_TO_RIGHT.
    */
   public GradientPanel() { }

   public GradientPanel(Color b, Color e) {
      this(b, e, TOP_TO_BOTTOM);
   }
   
   public GradientPanel(Color b, Color e, int direction) {
      this.color1 = b;
      this.color2 = e;
      this.direction = direction;
   }
  
   public void setDirection(int direction) {
      this.direction = direction;
   }
   
   public void setColors(Color b, Color e) {
      this.color1 = b;
      this.color2 = e;
   }

   public Color getColor1() {
      return color1;
   }
   
   public void setColor1(Color b) {
      this.color1 = b;
   }
   
   public Color getColor2() {
      return color2;
   }
   
   public void setColor2(Color e) {
      this.color2= e;
   }
   
   /**
    * The gradient is painted inside these insets. Never returns null.
    */
   public Insets getInsets() {
      Insets i = super.getInsets();
      return (i == null) ? defaultInsets : i;
   }

   protected void paintComponent(Graphics g) {

      // Without both colours no gradient can be built, so the superclass paints the background
      // instead.
      if (! isOpaque() || color1 == null || color2 == null) {
         super.paintComponent(g);
         return;
      }
      
      Insets i = getInsets();
      // For a 200x100 panel with insets of 5 on every side: w=190, h=90, and the end points are
      // (5,5) and (195,95).
      int w = getWidth() -i.left -i.right;
      int h = getHeight() -i.top -i.bottom;
      int x1 = i.left;
      int y1 = i.top;
      int x2 = i.left + w;
      int y2 = i.top + h;
      
      // get the direction
      
      GradientPaint gp = null;
      
      if (direction == LEFT_TO_RIGHT) {
         gp = new GradientPaint(x1, y1, color1, x2, y1, color2);
      }
      else if (direction == DIAGONAL_UP) {
         // Runs from the bottom-left corner up to the top-right corner.
         gp = new GradientPaint(x1, y2, color1, x2, y1, color2);
      }
      else if (direction == DIAGONAL_DOWN) {
         gp = new GradientPaint(x1, y1, color1, x2, y2, color2);
      }
      else {
         // Covers TOP_TO_BOTTOM and any unknown direction value.
         gp = new GradientPaint(x1, y1, color1, x1, y2, color2);
      }
      
      Graphics2D g2d = (Graphics2D)g;
      g2d.setPaint(gp);
      // Only the inset rectangle is filled, so the border area is left alone.
      g2d.fill(new Rectangle(x1, y1, w, h));
   }
}
