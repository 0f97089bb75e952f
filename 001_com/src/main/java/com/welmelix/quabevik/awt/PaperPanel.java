/*
 * Draws a sheet of ruled paper. It fills the area inside the insets with the paper colour, then
 * draws horizontal rules every 19 pixels that alternate between the dark and light colours, then
 * adds any vertical rules chosen by verticalRuleType. The scheme constructor copies the scheme's
 * four fields, so later reassignment of those fields does not reach an existing panel. Unlike
 * GradientPanel, it paints whatever the opacity and never calls super.paintComponent.
 */
package com.welmelix.quabevik.awt;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;

public class PaperPanel extends JPanel {

   /**
    * Pixel gap between the rules that drawHorizontalRules draws.
    */
   protected static final int    VERTICAL_RULE_SPACING = 19;
   
   protected Color               paperColor;
   protected Color               lightRuleColor;
   protected Color               darkRuleColor;
   /**
    * No constructor sets this, so every scheme shares this one vertical-rule colour.
    */
   protected Color               verticalRuleColor = new Color(255, 174, 174);
   
   /**
    * Compared against PaperScheme.SINGLE_CENTER and DOUBLE_LEFT; any other value draws no vertical
    * rule.
    */
   protected int                 verticalRuleType;
   protected Insets              defaultInsets = new Insets(0,0,0,0);

   public PaperPanel() {
      this(PaperScheme.MELON_COMPOSITION);
   }

   /**
    * A null scheme throws NullPointerException on the field access.
    */
   public PaperPanel(PaperScheme scheme) {
      this(scheme.paperColor, scheme.lightRuleColor, scheme.darkRuleColor, 
           scheme.verticalRuleType);
   }
   
   public PaperPanel(Color paperColor, Color lightRuleColor, Color darkRuleColor) {
      this(paperColor, lightRuleColor, darkRuleColor, PaperScheme.NONE);
   }
   
   public PaperPanel(Color paperColor, Color lightRuleColor, 
                     Color darkRuleColor, int verticalRuleType) {
      this.paperColor = paperColor;
      this.lightRuleColor = lightRuleColor;
      this.darkRuleColor = darkRuleColor;
      this.verticalRuleType = verticalRuleType;
   }
   
   /**
    * The paper is painted inside these insets. Never returns null.
    */
   public Insets getInsets() {
      Insets i = super.getInsets();
      return (i == null) ? defaultInsets : i;
   }

   protected void paintComponent(Graphics g) {

      Insets i = getInsets();
      int w = getWidth() -i.left -i.right;
      int h = getHeight() -i.top -i.bottom;
      int x1 = i.left;
      int y1 = i.top;
      int x2 = i.left + w;
      int y2 = i.top + h;

      // fill the background
      
      Color c = g.getColor();
      g.setColor(paperColor);
      g.fillRect(x1, y1, w, h);
      g.setColor(c);
            
      // rules
      
      drawHorizontalRules(x1, y1, w, h, g);
      drawVerticalRules(x1, y1, w, h, g);
   }
   
   /**
    * Draw the lines for the paper where the characters will be drawn.
    */
   protected void drawHorizontalRules(int x, int y, int w, int h, Graphics g) {

      boolean darkRule = true;
      // For h=60, rules fall at offsets 0, 19, 38 and 57, coloured dark, light, dark, light. An h
      // of zero or less draws no rule.
      for (int i=0; i<h; i+=VERTICAL_RULE_SPACING) {
         g.setColor((darkRule) ? darkRuleColor : lightRuleColor);
         g.drawLine(x, y+i, x+w, y+i);
         darkRule = !darkRule;
      }
   }

   /**
    * Draw the vertical lines for the paper.
    */
   protected void drawVerticalRules(int x, int y, int w, int h, Graphics g) {
   
      if (verticalRuleType == PaperScheme.SINGLE_CENTER) {
         g.setColor(verticalRuleColor);
         // Integer division, so for an odd w the line sits one half-pixel left of true centre.
         int centerX = x + (w/2);
         g.drawLine(centerX, y, centerX, y+h);
      }
      else if (verticalRuleType == PaperScheme.DOUBLE_LEFT) {     
         g.setColor(verticalRuleColor);
         // The margin is 40 pixels, or a fifth of the width when that is smaller: w=300 gives x+40
         // and x+43, and w=100 gives x+20 and x+23.
         int leftX1 = x + Math.min(40, w/5);
         int leftX2 = leftX1 + 3;
         g.drawLine(leftX1, y, leftX1, y+h);
         g.drawLine(leftX2, y, leftX2, y+h);
      }
   }
}
