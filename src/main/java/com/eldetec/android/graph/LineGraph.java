/*
 * Plots one or more series of (x, y) points as dots, optionally joined by lines, over axes with
 * grid lines and labels, an optional shaded value band and an optional legend. Setters store data
 * or options and call invalidate. lock makes the invalidate overrides ignore requests until
 * unlock, so several setters cause only one redraw. draw takes its colors from
 * LineGraphStyleFactory by graphStyle and maps data units to pixels with the Extent that
 * calculateExtents computed or the caller passed in. paintLegend then adds the series names at the
 * top right.
 */
package com.eldetec.android.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

public class LineGraph
	extends View {

	private LineGraphData[] data;
	private String title;
	private String[] horizontalLabels;
	private String[] verticalLabels;
	/**
	 * A value of -1 in either bound means no range; isRangeSet only treats low >= 0 with high > 0
	 * as set, so a band of 0..0 also counts as unset.
	 */
	private float lowRange = -1;
	private float highRange = -1;
	private Extent extent;
	private int graphStyle;
	private boolean isValueLines;
	private boolean locked = false;
	private Paint paint;
	private boolean legendVisible = false;

	public LineGraph(Context context) {
		super(context);
		this.paint = new Paint();
		paint.setAntiAlias(true);
	}

	public LineGraph(Context context, LineGraphData[] data) {
		// Extents are derived from every point of every series, so data must be non-null here.
		this(context, data, calculateExtents(data));
	}

	public LineGraph(Context context, LineGraphData[] data, Extent extent) {
		this(context);

		this.data = data;
		this.extent = extent;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public String[] getHorizontalLabels() {
		return horizontalLabels;
	}

	public void setHorizontalLabels(String[] horizontalLabels) {
		this.horizontalLabels = horizontalLabels;
		invalidate();
	}

	public String[] getVerticalLabels() {
		return verticalLabels;
	}

	public void setVerticalLabels(String[] verticalLabels) {
		this.verticalLabels = verticalLabels;
		invalidate();
	}

	public void setLowHighRange(float low, float high) {
		lowRange = low;
		highRange = high;
	}

	public boolean isValueLines() {
		return isValueLines;
	}

	public void setValueLines(boolean value) {
		if (value != isValueLines) {
			this.isValueLines = value;
			invalidate();
		}
	}

	public int getGraphStyle() {
		return graphStyle;
	}

	public void setGraphStyle(int style) {
		if (graphStyle != style) {
			this.graphStyle = style;
			invalidate();
		}
	}

	public LineGraphData[] getData() {
		return data;
	}

	public void setData(LineGraphData[] data) {
		setData(data, calculateExtents(data));
	}
	
	public boolean isLegendVisible() {
	   return legendVisible;
	}
	
	public void setLegendVisible(boolean value) {
	   if (value != this.legendVisible) {
	      this.legendVisible = value;
	      invalidate();
	   }
	}

	public void setData(LineGraphData[] data, Extent extent) {
		this.data = data;
		this.extent = extent;
		invalidate();
	}

	public void lock() {
		// While locked, all four invalidate overrides drop their requests; unlock issues a single
		// invalidate, and only if the view was locked.
		this.locked = true;
	}

	public void unlock() {
		if (locked) {
			this.locked = false;
			invalidate();
		}
	}

	@Override
	public void invalidate() {
		if (!locked) {
			super.invalidate();
		}
	}

	@Override
	public void invalidate(int l, int t, int r, int b) {
		if (!locked) {
			super.invalidate(l, t, r, b);
		}
	}

	@Override
	public void invalidate(Rect dirty) {
		if (!locked) {
			super.invalidate(dirty);
		}
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		if (!locked) {
			super.invalidateDrawable(drawable);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		LineGraphStyle style = LineGraphStyleFactory.getStyle(getContext(),
				graphStyle);
		int graphMargin = 35;
		int labelMargin = 20;
		int lineThickness = 2;
		int dotRadius = 4;
		float origTextSize = paint.getTextSize();

		// If either dimension reaches 800 px, text, margins, lines and dots all get larger. The
		// larger text size goes on the shared paint and is restored after the series are drawn.
		if (canvas.getWidth() >= 800 || canvas.getHeight() >= 800) {
			paint.setTextSize(20.0f);
			graphMargin = 50;
			labelMargin = 30;
			lineThickness = 3;
			dotRadius = 6;
		}

		Drawable background = this.getResources().getDrawable(
				style.getBackground());
		background.setBounds(new Rect(0, 0, getWidth(), getHeight()));
		background.draw(canvas);

		// The plot area starts graphMargin px from the left to leave room for the vertical labels
		// and ends labelMargin px above the bottom for the horizontal labels, so graphMargin +
		// graphWidth is the right edge.
		int graphWidth = getWidth() - graphMargin;
		int graphHeight = getHeight() - labelMargin;

		paint.setColor(style.getLabelColor());
		paint.setStrokeWidth(0);
		paint.setAntiAlias(false);

		canvas.drawLine(graphMargin, 0, graphMargin, graphHeight, paint);
		canvas.drawLine(graphMargin, graphHeight, graphMargin + graphWidth,
				graphHeight, paint);

		paint.setColor(style.getValueLineColor());

		canvas.drawLine(graphMargin - 1, 0, graphMargin - 1, graphHeight, paint);
		canvas.drawLine(graphMargin, graphHeight + 1, graphMargin + graphWidth,
				graphHeight + 1, paint);

		paint.setColor(style.getLabelColor());
		paint.setAntiAlias(true);

		if (data == null) {
			return;
		}

		// Pixels per data unit. For example, a width of 300 minus a margin of 35 gives 265, and an
		// x span of 0..53 gives 5 px per unit.
		// A span of zero (one point, or points all level) counts as one unit, so the scale stays
		// finite.
		float spanx = extent.getMaxX() - extent.getMinX();
		float spany = extent.getMaxY() - extent.getMinY();
		float scalex = graphWidth / (spanx == 0 ? 1 : spanx);
		float scaley = graphHeight / (spany == 0 ? 1 : spany);

		// Band limits are clamped to the data range and converted to pixels with y growing
		// downward. Example: a height of 280 with y from 0 to 140 gives scaley 2, so a range of
		// 40..100 fills y 80 to 200.
		if (this.isRangeSet()) {
			float low = lowRange;
			float high = highRange;

			if (low < extent.getMinY()) {
				low = extent.getMinY();
			}

			if (high > extent.getMaxY()) {
				high = extent.getMaxY();
			}

			float lowy = graphHeight - ((low - extent.getMinY()) * scaley);
			float highy = graphHeight - ((high - extent.getMinY()) * scaley);

			paint.setColor(style.getRangeColor());
			canvas.drawRect(graphMargin + 1, highy, graphMargin + graphWidth,
					lowy, paint);
			paint.setColor(style.getLabelColor());
		}

		Rect r = new Rect();
		float x;

		paint.setTextAlign(Paint.Align.RIGHT);

		float y;

		if (verticalLabels != null) {
         // All labels but the last are spaced upward from the bottom axis in integer steps. With a
         // height of 280 and 5 labels the step is 70, giving y 280, 210, 140 and 70. Each label
         // above the first also gets a horizontal grid line.
         for (int i = 0; i < verticalLabels.length - 1; i++) {
  		      y = graphHeight - (i * (graphHeight / (verticalLabels.length - 1)));

            paint.getTextBounds(verticalLabels[i], 0, verticalLabels[i].length(), r);

            if (i > 0) {
               paint.setColor(style.getValueLineColor());
               canvas.drawLine(graphMargin, y, graphMargin + graphWidth, y,
                     paint);
               paint.setColor(style.getLabelColor());
            }
            // Moves the baseline down by half the text height so the label is centred on its grid
            // line, right-aligned 3 px left of the axis.
            y += ((r.bottom - r.top) / 2);
            canvas.drawText(verticalLabels[i], graphMargin - 3, y, paint);
         }
      // Last row.
       paint.getTextBounds(verticalLabels[verticalLabels.length - 1], 0, verticalLabels[verticalLabels.length - 1].length(),
              r);

       // The last label goes at the top, with its baseline at the text height plus 2 px so it
       // stays inside the view.
       canvas.drawText(verticalLabels[verticalLabels.length - 1],
                                       graphMargin - 3,
                                       r.bottom - r.top + 2,
                                       paint);
		}

		paint.setTextAlign(Paint.Align.CENTER);

		if (horizontalLabels != null) {
			// Labels are spaced evenly from the left axis using integer division. For example, a
			// width of 265 with 5 labels gives a step of 66. A single label has no step.
			for (int i = 0; i < horizontalLabels.length; i++) {
				x = graphMargin
						+ ((graphWidth / Math.max(1, horizontalLabels.length - 1)) * i);
				paint.getTextBounds(horizontalLabels[i], 0,
						horizontalLabels[i].length(), r);
				y = graphHeight + labelMargin - ((r.bottom - r.top) / 2);

				// The final label switches to left alignment and is shifted so its right edge
				// meets the view's right edge; its grid line follows that shifted x.
				if (i == horizontalLabels.length - 1) {
					paint.setTextAlign(Paint.Align.LEFT);
					x = graphMargin + graphWidth - r.right;
				}

				canvas.drawText(horizontalLabels[i], x, y, paint);
				if (i > 0) {
					paint.setColor(style.getValueLineColor());
					canvas.drawLine(x, 0, x, graphHeight, paint);
					paint.setColor(style.getLabelColor());
				}
			}
		}

		int lineColor;

		for (int l = 0; l < data.length; l++) {
			float[][] values = data[l].getValues();

			lineColor = style.getLineColor(l);
			paint.setStrokeWidth(lineThickness);
			paint.setColor(lineColor);

			// A value of -1 marks no previous point; any point at or right of the minimum x plots
			// at x >= graphMargin, so the first point only starts the line.
			float lastx = -1;
			float lasty = -1;

			if (isValueLines) {
				for (int i = 0; i < values.length; i++) {
					// values[i][0] is x and values[i][1] is y; y is flipped so that larger values
					// sit higher.
					x = graphMargin + ((values[i][0] - extent.getMinX()) * scalex);
					y = graphHeight - ((values[i][1] - extent.getMinY()) * scaley);

					if (lastx >= 0) {
						paint.setColor(lineColor);
						canvas.drawLine(lastx, lasty, x, y, paint);
					}
					lastx = x;
					lasty = y;
				}
			}

			// Dots are drawn after all lines of this series so they cover the line joints.
			paint.setStrokeWidth(0);

			for (int i = 0; i < values.length; i++) {
				x = graphMargin + ((values[i][0] - extent.getMinX()) * scalex);
				y = graphHeight - ((values[i][1] - extent.getMinY()) * scaley);

				paint.setColor(style.getDotColor());
				canvas.drawCircle(x, y, dotRadius, paint);

				// Each dot is an outer ring in the dot color with an inner disc one pixel smaller.
				// The disc takes the highlight color when the raw y value lies outside
				// lowRange..highRange, which are not the clamped band limits.
				if (isRangeSet()
						&& (values[i][1] < lowRange || values[i][1] > highRange)) {
					paint.setColor(style.getHighlightColor());
				} else {
					paint.setColor(lineColor);
				}
				canvas.drawCircle(x, y, dotRadius - 1, paint);
			}
		}
		
		paint.setTextSize(origTextSize);

		if (legendVisible) {
		   paintLegend(canvas, paint, style, graphMargin);
		}

	}

   /**
    * Legend entries are right-aligned. The first pass finds the widest entry as text width plus a
    * 6 px gap plus a square swatch as wide as the text height, and x is placed that far plus 10 px
    * in from the canvas's right edge.
    */
   private void paintLegend(Canvas canvas, Paint paint, LineGraphStyle style, int graphMargin) {
      if (canvas.getWidth() >= 800 || canvas.getHeight() >= 800) {
         paint.setTextSize(20.0f);
      }
      Rect r = new Rect();
      float x;

      paint.setTextAlign(Paint.Align.LEFT);

      float y = 0;
      float lineWidth = 0;
      float textAreaWidth;
      float textLineWidth = 6;
      float maxLineWidth = 0;
      
      for (int l = 0; l < data.length; l++) {
         String label = data[l].getName();
         paint.getTextBounds(label, 0, label.length(), r);
         lineWidth = r.bottom - r.top;
         
         textAreaWidth = (r.right - r.left) + textLineWidth + lineWidth;
         
         if (textAreaWidth > maxLineWidth) {
            maxLineWidth = textAreaWidth;
         }
      }
      
      x = canvas.getWidth() - maxLineWidth - 10;

      // Rows stack from the top, each 6 px below the previous text height. The swatch side reuses
      // the height measured for the last label in the first pass, and the swatch's bottom sits on
      // the text baseline.
      for (int l = 0; l < data.length; l++) {
         String label = data[l].getName();
         
         paint.setColor(style.getLabelColor());
         paint.getTextBounds(label, 0, label.length(), r);

         y += r.bottom - r.top + 6;
         canvas.drawText(label, x + lineWidth + textLineWidth, y, paint);
         
         paint.setColor(style.getLineColor(l));
         canvas.drawRect(x, y, x + lineWidth, y - lineWidth, paint);
      }
   }

	private static Extent calculateExtents(LineGraphData[] data) {
		float[] min = new float[2];
		float[] max = new float[2];

		// Minimums start at the largest float and maximums at its negation, so the first point
		// replaces both; with no points at all, these starting values are returned.
		min[0] = Float.MAX_VALUE;
		min[1] = Float.MAX_VALUE;

		max[0] = -Float.MAX_VALUE;
		max[1] = -Float.MAX_VALUE;

		float[][] values;
		int l, i, j;

		for (l = 0; l < data.length; l++) {
			values = data[l].getValues();

			for (i = 0; i < values.length; i++) {
				for (j = 0; j < 2; j++) {
					if (values[i][j] < min[j]) {
						min[j] = values[i][j];
					}

					if (values[i][j] > max[j]) {
						max[j] = values[i][j];
					}
				}
			}
		}

		return new Extent(min[0], min[1], max[0], max[1]);
	}

	private boolean isRangeSet() {
		return (lowRange >= 0 && highRange > 0);
	}
}
