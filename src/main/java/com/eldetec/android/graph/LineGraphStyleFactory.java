/*
 * Builds the dark and light graph themes from app resources on the first request and caches them
 * in a static array indexed by style number. getStyle triggers createStyles only while the array
 * is null, so every later call returns the same shared LineGraphStyle objects, whatever context is
 * passed.
 */
package com.eldetec.android.graph;

import android.content.Context;

import com.eldetec.ontrack.R;

public class LineGraphStyleFactory {
   private static LineGraphStyle[] STYLES;
   /**
    * These values index STYLES, so the order of the array built in createStyles must match them.
    */
   public static int DARK_STYLE = 0;
   public static int LIGHT_STYLE = 1;

   private LineGraphStyleFactory() {
   }

   public static LineGraphStyle getStyle(Context context, int style) {
      // Colors are resolved through whichever context makes the first call; contexts passed later
      // are not used.
      if (STYLES == null) {
         createStyles(context);
      }

      return STYLES[style];
   }

   private static void createStyles(Context context) {
      LineGraphStyle dark = new LineGraphStyle(DARK_STYLE);

      dark.setLabelColor(context.getResources().getColor(
         R.color.graph_dark_label_color));
      dark.setValueLineColor(context.getResources().getColor(
         R.color.graph_dark_value_line_color));
      dark.setRangeColor(context.getResources().getColor(
         R.color.graph_dark_range_color));
      dark.setDotColor(context.getResources().getColor(
         R.color.graph_dark_dot_color));
      dark.setHighlightColor(context.getResources().getColor(
         R.color.graph_dark_highlight_color));
      // Stores a drawable resource id, not a color; LineGraph resolves it with getDrawable when
      // drawing.
      dark.setBackground(R.drawable.dark_graph_background);

      // Three line colors per theme; getLineColor wraps series beyond the third.
      int[] darkLines = {
         context.getResources().getColor(R.color.graph_dark_line_color),
         context.getResources().getColor(R.color.graph_dark_line_color1),
         context.getResources().getColor(R.color.graph_dark_line_color2) };

      dark.setLineColors(darkLines);

      LineGraphStyle light = new LineGraphStyle(LIGHT_STYLE);

      light.setLabelColor(context.getResources().getColor(
         R.color.graph_light_label_color));
      light.setValueLineColor(context.getResources().getColor(
         R.color.graph_light_value_line_color));
      light.setRangeColor(context.getResources().getColor(
         R.color.graph_light_range_color));
      light.setDotColor(context.getResources().getColor(
         R.color.graph_light_dot_color));
      light.setHighlightColor(context.getResources().getColor(
         R.color.graph_light_highlight_color));
      light.setBackground(R.drawable.white_graph_background);

      int[] lightLines = {
         context.getResources().getColor(R.color.graph_light_line_color),
         context.getResources().getColor(R.color.graph_light_line_color1),
         context.getResources().getColor(R.color.graph_light_line_color2) };

      light.setLineColors(lightLines);

      STYLES = new LineGraphStyle[] {
         dark,
         light
      };
   }
}
