/*
 * Bundles the paper colour, the light and dark rule colours, and the vertical-rule type that
 * PaperPanel reads, plus twenty ready-made presets in four families of five. The composition
 * presets use different light and dark rule colours and no vertical rule. The legal, steno and
 * notepad presets each use one rule colour for both, so every horizontal rule looks the same, and
 * they differ only in vertical-rule type. The fields are public and mutable, and each preset is
 * one shared instance, so assigning to a preset's field changes it for every PaperPanel built from
 * it later.
 */
package com.welmelix.quabevik.awt;

import java.awt.Color;

public class PaperScheme {

   /**
    * Vertical-rule types read by PaperPanel.drawVerticalRules; NONE draws no vertical line.
    */
   public static final int NONE = 0;
   public static final int SINGLE_CENTER = 1;
   public static final int DOUBLE_LEFT = 2;
   
   /**
    * MELON and WHITE presets in each family share the same paper colour and differ only in their
    * rule colours.
    */
   public static final PaperScheme MELON_COMPOSITION = new PaperScheme(new Color(255, 255, 255), new Color(255, 239, 199), new Color(246, 219, 162));
   public static final PaperScheme BLUE_COMPOSITION = new PaperScheme(new Color(217, 217, 255), new Color(185, 185, 255), new Color(170, 170, 255));
   public static final PaperScheme YELLOW_COMPOSITION = new PaperScheme(new Color(255, 255, 151), new Color(185, 185, 255), new Color(170, 170, 255));
   public static final PaperScheme GREEN_COMPOSITION = new PaperScheme(new Color(240, 255, 251), new Color(185, 185, 255), new Color(170, 170, 255));
   public static final PaperScheme WHITE_COMPOSITION = new PaperScheme(new Color(255, 255, 255), new Color(185, 185, 255), new Color(170, 170, 255));

   public static final PaperScheme MELON_LEGAL = new PaperScheme(new Color(255, 255, 255), new Color(246, 219, 162), new Color(246, 219, 162), DOUBLE_LEFT);
   public static final PaperScheme BLUE_LEGAL = new PaperScheme(new Color(217, 217, 255), new Color(170, 170, 255), new Color(170, 170, 255), DOUBLE_LEFT);
   public static final PaperScheme YELLOW_LEGAL = new PaperScheme(new Color(255, 255, 151), new Color(170, 170, 255), new Color(170, 170, 255), DOUBLE_LEFT);
   public static final PaperScheme GREEN_LEGAL = new PaperScheme(new Color(240, 255, 251), new Color(170, 170, 255), new Color(170, 170, 255), DOUBLE_LEFT);
   public static final PaperScheme WHITE_LEGAL = new PaperScheme(new Color(255, 255, 255), new Color(170, 170, 255), new Color(170, 170, 255), DOUBLE_LEFT);

   /**
    * Same colours as the legal presets of the same name, but with one centred vertical line.
    */
   public static final PaperScheme MELON_STENO = new PaperScheme(new Color(255, 255, 255), new Color(246, 219, 162), new Color(246, 219, 162), SINGLE_CENTER);
   public static final PaperScheme BLUE_STENO = new PaperScheme(new Color(217, 217, 255), new Color(170, 170, 255), new Color(170, 170, 255), SINGLE_CENTER);
   public static final PaperScheme YELLOW_STENO = new PaperScheme(new Color(255, 255, 151), new Color(170, 170, 255), new Color(170, 170, 255), SINGLE_CENTER);
   public static final PaperScheme GREEN_STENO = new PaperScheme(new Color(240, 255, 251), new Color(170, 170, 255), new Color(170, 170, 255), SINGLE_CENTER);
   public static final PaperScheme WHITE_STENO = new PaperScheme(new Color(255, 255, 255), new Color(170, 170, 255), new Color(170, 170, 255), SINGLE_CENTER);

   /**
    * Same colours as the legal presets of the same name, but with no vertical line.
    */
   public static final PaperScheme MELON_NOTEPAD = new PaperScheme(new Color(255, 255, 255), new Color(246, 219, 162), new Color(246, 219, 162));
   public static final PaperScheme BLUE_NOTEPAD = new PaperScheme(new Color(217, 217, 255), new Color(170, 170, 255), new Color(170, 170, 255));
   public static final PaperScheme YELLOW_NOTEPAD = new PaperScheme(new Color(255, 255, 151), new Color(170, 170, 255), new Color(170, 170, 255));
   public static final PaperScheme GREEN_NOTEPAD = new PaperScheme(new Color(240, 255, 251), new Color(170, 170, 255), new Color(170, 170, 255));
   public static final PaperScheme WHITE_NOTEPAD = new PaperScheme(new Color(255, 255, 255), new Color(170, 170, 255), new Color(170, 170, 255));

   public Color paperColor;
   public Color lightRuleColor;
   public Color darkRuleColor;
   public int   verticalRuleType;

   /**
    * Defaults to NONE, so no vertical rule is drawn.
    */
   public PaperScheme(Color paperColor, Color lightRuleColor, Color darkRuleColor) {
      this(paperColor, lightRuleColor, darkRuleColor, NONE);
   }
   
   public PaperScheme(Color paperColor, Color lightRuleColor, 
                     Color darkRuleColor, int verticalRuleType) {
      this.paperColor = paperColor;
      this.lightRuleColor = lightRuleColor;
      this.darkRuleColor = darkRuleColor;
      this.verticalRuleType = verticalRuleType;
   }
   
}
