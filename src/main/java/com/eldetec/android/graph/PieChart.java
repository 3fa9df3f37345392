/*
 * Draws a pie chart over a gradient background, with a colour-keyed legend beside or above it.
 * setValues stores the slice array and invalidates the view so that draw runs again, and while the
 * array is null only the background is drawn. The chart is a square as big as the view's shorter
 * side less BORDER_SIZE, placed at the right in landscape or at the bottom in portrait, and the
 * legend gets the remaining strip. Every drawing step shares one Paint and sets the colour it
 * needs first.
 */
package com.eldetec.android.graph;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.eldetec.ontrack.R;

public class PieChart extends View {
	
	private static int BORDER_SIZE=20;
	private static int LEGEND_SQUARE_SIZE=10;
	
	private PieValue[] values=null;
	private Paint paint;
	

	public PieChart(Context context) {
		super(context);
		paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	}
	
	public PieValue[] getValues() {
		return values;
	}

	public void setValues(PieValue[] values) {
		this.values=values;
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		
		// Fill the background in a pleasant gradient.
        Drawable background = getResources().getDrawable(R.drawable.light_gradient_background);
        background.setBounds(new Rect(0, 0, getWidth(), getHeight()));
        background.draw(canvas);
        
        if (values!=null) {
        	
        	// Initialize the graph and the legend areas
        	int graphSize = Math.min(getWidth(), getHeight());
        	RectF graphAreaRectangle;
        	RectF legendAreaRectangle;
        	
        	int orientation = getContext().getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            	// Example for an 800x480 landscape view: graphSize is 480, so the graph spans x
            	// 330..790 and y 10..470, and the legend takes x 0..330 over the full height.
            	int left = getWidth() - graphSize + BORDER_SIZE/2;
            	int top = BORDER_SIZE/2;
            	int right = left + graphSize - BORDER_SIZE;
            	int bottom = top + graphSize - BORDER_SIZE;
            	graphAreaRectangle=new RectF(left, top, right, bottom);
            	legendAreaRectangle=new RectF(0, 0, graphAreaRectangle.left, getHeight());
            } else {
            	int left = BORDER_SIZE/2;
            	int top = getHeight() - graphSize + BORDER_SIZE/2;
            	int right = left + graphSize - BORDER_SIZE;
            	int bottom = top + graphSize - BORDER_SIZE;
            	graphAreaRectangle=new RectF(left, top, right, bottom);
            	legendAreaRectangle=new RectF(0, 0, getWidth(), graphAreaRectangle.top);
            }
            
            // Initialize the total of the values
            double sum=0;
            for(int i=0;i<values.length;i++)
            	sum += values[i].getValue();
            
            // Draw the graph
            float startAngle=0;
            paint.setStyle(Paint.Style.FILL);
            for(int i=0;i<values.length;i++) {
            	// startAngle accumulates raw values, not degrees, and each slice converts them by
            	// 360/sum; with values 1, 1, 2 the sum is 4 and the slices start at 0, 90 and 180
            	// degrees.
            	float angleDrawStart=(float)(360*startAngle/sum);
            	float angleDrawValue=(float)(360*values[i].getValue()/sum);
            	// The last slice is stretched to end exactly at 360 so float rounding leaves no
            	// gap in the circle; for 1, 1, 2 it sweeps 360-180 = 180.
            	if (i==values.length-1)
            		angleDrawValue=360-angleDrawStart;
            	paint.setColor(values[i].getColor());
            	canvas.drawArc(graphAreaRectangle, angleDrawStart, angleDrawValue, true, paint);
            	startAngle+=values[i].getValue();
            }
            
            // Draw the legend
            if (canvas.getWidth()<800 && canvas.getHeight()<800)
            	paint.setTextSize(14);
            else
            	paint.setTextSize(20);
            Rect textbounds=new Rect();
        	// Row height comes only from the first legend's measured text, so values must hold at
        	// least one entry, and every row shares that height.
        	paint.getTextBounds(values[0].getLegend(), 0, values[0].getLegend().length(), textbounds);
            int fontHeight=textbounds.bottom-textbounds.top;
            int rowHeight=fontHeight+6;
            for(int i=0;i<values.length;i++) {
            	
            	float textX=legendAreaRectangle.left+BORDER_SIZE/2;
            	// textY is the text baseline of row i, set half a row down from the legend area's
            	// corner plus half the border.
            	float textY=legendAreaRectangle.top+BORDER_SIZE/2+rowHeight*i+rowHeight/2;
            	paint.setColor(Color.BLACK);
            	canvas.drawText(values[i].getLegend(), textX+LEGEND_SQUARE_SIZE+4, textY, paint);
            	
            	paint.setColor(values[i].getColor());
            	
            	float left=textX;
            	// Moves the square's top from the baseline up to the text's top, then down by half
            	// the gap between font height and square size, plus 2, to centre it on the text.
            	float top=textY-fontHeight+(fontHeight-LEGEND_SQUARE_SIZE)/2+2;
            	float right=left+LEGEND_SQUARE_SIZE;
            	float bottom=top+LEGEND_SQUARE_SIZE;
            	canvas.drawRect(left, top, right, bottom, paint);
            	
            	// A dark grey outline is stroked over the filled square, then FILL is restored for
            	// the next row's square.
            	paint.setColor(Color.DKGRAY);
            	paint.setStyle(Paint.Style.STROKE);
            	canvas.drawRect(left, top, right, bottom, paint);
            	paint.setStyle(Paint.Style.FILL);
            }
            
        }
	}

}
