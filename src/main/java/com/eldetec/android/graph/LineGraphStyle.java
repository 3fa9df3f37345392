/*
 * Holds the colors and background drawable id for one graph theme, identified by its style number;
 * getLineColor gives each series index a color from a palette that repeats.
 */
package com.eldetec.android.graph;

public class LineGraphStyle {
   private int[] lineColors;
   private int labelColor;
   private int valueLineColor;
   private int rangeColor;
   private int dotColor;
   private int highlightColor;
   private int background;
   private int style;

   /**
    * The constructor is package-private, so instances are created within this package.
    */
   LineGraphStyle(int style) {
      this.style = style;
   }

   public int getStyle() {
      return style;
   }

   public int getLabelColor() {
      return labelColor;
   }

   public void setLabelColor(int labelColor) {
      this.labelColor = labelColor;
   }

   public int getValueLineColor() {
      return valueLineColor;
   }

   public void setValueLineColor(int valueLineColor) {
      this.valueLineColor = valueLineColor;
   }

   public int getRangeColor() {
      return rangeColor;
   }

   public void setRangeColor(int rangeColor) {
      this.rangeColor = rangeColor;
   }

   public int getDotColor() {
      return dotColor;
   }

   public void setDotColor(int dotColor) {
      this.dotColor = dotColor;
   }

   public int getHighlightColor() {
      return highlightColor;
   }

   public void setHighlightColor(int highlightColor) {
      this.highlightColor = highlightColor;
   }

   public int getBackground() {
      return background;
   }

   public void setBackground(int background) {
      this.background = background;
   }

   public int[] getLineColors() {
      return lineColors;
   }

   public void setLineColors(int[] lineColors) {
      this.lineColors = lineColors;
   }

   public int getLineColor(int line) {
      if (line < lineColors.length) {
         return lineColors[line];
      } else {
         int index = line % lineColors.length;
         int offset = line / lineColors.length;
         
         return lineColors[index] - offset;
      }
   }
}
