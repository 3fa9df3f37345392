/*
 * Draws a horizontal bar split into equal cells, one per adapter item, and lets the user pick a
 * cell by dragging a slider drawable or, when select-on-click is on, by touching anywhere. _init
 * reads sizes from layout attributes once. onDraw turns those sizes into pixel bounds, draws the
 * dividers, each item's view and the slider, and records each cell's center x in mIntervalCenter.
 * onTouchEvent snaps the touch to the nearest of those centers, keeping a tentative index during
 * the gesture and committing it on release, which is when the listener hears of a change.
 * getSelectedItem and setAdapter read and reset that committed index.
 */
package com.torvifen.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.torvifen.lib.R;

public class SliderSelector extends View {
	private SliderSelectorAdapter<?> mAdapter;
	private SliderSelectorListener mSliderSelectorListener;
	@SuppressWarnings("unused")
	private DisplayMetrics mMetric;
	/**
	 * Absolute x of each cell's center, rebuilt on every onDraw from the current width and item
	 * count; touch handling reads it, so a touch uses the layout of the last draw.
	 */
	private int[] mIntervalCenter;
	private Drawable mBar;
	private Drawable mSlider;
	private Drawable mDivider;
	/**
	 * Last touch x in view pixels; while dragging, onDraw centers the slider on it instead of on a
	 * cell.
	 */
	private int mX;
	@SuppressWarnings("unused")
	private int mY;
	/**
	 * Cell the slider points at during a gesture; it becomes mSelectedItem on ACTION_UP and falls
	 * back to it on ACTION_CANCEL.
	 */
	private int mTmpSelectedItem;
	/**
	 * Committed index, reported by getSelectedItem and passed to the listener.
	 */
	private int mSelectedItem;
	private boolean mOnMoveSlider;
	
	/**
	 * Sizes in pixels read from attributes; -1 in a width or height means size from the view (or,
	 * for the slider width, from one cell), and margins default to 0.
	 */
	private int mBarWidthAttrs;
	private int mBarHeightAttrs;
	private int mBarMarginTopAttrs;
	private int mDividerWidthAttrs;
	private int mDividerHeightAttrs;
	private int mDividerMarginTopAttrs;
	private int mSliderWidthAttrs;
	private int mSliderHeightAttrs;
	private int mSliderMarginTopAttrs;
	private boolean mSelectOnClick;
	public SliderSelector(Context context) {
		super(context);
		_init(context, null);
	}
	public SliderSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init(context, attrs);
	}
	public SliderSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		_init(context, attrs);
	}
	/**
	 * Loads the three drawables, resets both indices, then fills each size field. For a dimension
	 * value getDimension converts units to pixels; any other value is read as a plain number with
	 * the same default, so an unset attribute ends up -1, 0, or two density-scaled pixels for the
	 * divider width.
	 */
	private void _init(Context context, AttributeSet attrs) {
		mMetric = context.getResources().getDisplayMetrics();
		
		mBar = getResources().getDrawable(R.drawable.bg_slider);
		mSlider = getResources().getDrawable(R.drawable.bg_slider_selector);
		mDivider = getResources().getDrawable(R.drawable.bg_divider);
		
		mTmpSelectedItem = 0;
		mSelectedItem = 0;
		
		mOnMoveSlider = false;
		
		if(attrs!=null) {
			TypedArray custom_attrs = context.obtainStyledAttributes(attrs, R.styleable.SliderSelector);
			
			if(custom_attrs.hasValue(R.styleable.SliderSelector_bar_width)
					&& custom_attrs.peekValue(R.styleable.SliderSelector_bar_width).type == TypedValue.TYPE_DIMENSION)
				mBarWidthAttrs = (int) custom_attrs.getDimension(R.styleable.SliderSelector_bar_width, -1);
			else
				mBarWidthAttrs = custom_attrs.getInt(R.styleable.SliderSelector_bar_width, -1);
				
			if(custom_attrs.hasValue(R.styleable.SliderSelector_bar_height)
					&& custom_attrs.peekValue(R.styleable.SliderSelector_bar_height).type == TypedValue.TYPE_DIMENSION)
				mBarHeightAttrs = (int) custom_attrs.getDimension(R.styleable.SliderSelector_bar_height, -1);
			else
				mBarHeightAttrs = (int) custom_attrs.getFloat(R.styleable.SliderSelector_bar_height, -1);
				
			if(custom_attrs.hasValue(R.styleable.SliderSelector_bar_margin_top)
					&& custom_attrs.peekValue(R.styleable.SliderSelector_bar_margin_top).type == TypedValue.TYPE_DIMENSION)
				mBarMarginTopAttrs = (int) custom_attrs.getDimension(R.styleable.SliderSelector_bar_margin_top, 0);
			else
				mBarMarginTopAttrs = (int) custom_attrs.getFloat(R.styleable.SliderSelector_bar_margin_top, 0);
				
			if(custom_attrs.hasValue(R.styleable.SliderSelector_divider_width)
					&& custom_attrs.peekValue(R.styleable.SliderSelector_divider_width).type == TypedValue.TYPE_DIMENSION)
				mDividerWidthAttrs = (int) custom_attrs.getDimension(R.styleable.SliderSelector_divider_width, 2*mMetric.density);
			else
				mDividerWidthAttrs = (int) custom_attrs.getFloat(R.styleable.SliderSelector_divider_width, 2*mMetric.density);
				
			if(custom_attrs.hasValue(R.styleable.SliderSelector_divider_height)
					&& custom_attrs.peekValue(R.styleable.SliderSelector_divider_height).type == TypedValue.TYPE_DIMENSION)
				mDividerHeightAttrs = (int) custom_attrs.getDimension(R.styleable.SliderSelector_divider_height, -1);
			else
				mDividerHeightAttrs = (int) custom_attrs.getFloat(R.styleable.SliderSelector_divider_height, -1);
				
			if(custom_attrs.hasValue(R.styleable.SliderSelector_divider_margin_top)
					&& custom_attrs.peekValue(R.styleable.SliderSelector_divider_margin_top).type == TypedValue.TYPE_DIMENSION)
				mDividerMarginTopAttrs = (int) custom_attrs.getDimension(R.styleable.SliderSelector_divider_margin_top, 0);
			else
				mDividerMarginTopAttrs = (int) custom_attrs.getFloat(R.styleable.SliderSelector_divider_margin_top, 0);
				
			if(custom_attrs.hasValue(R.styleable.SliderSelector_slider_width)
					&& custom_attrs.peekValue(R.styleable.SliderSelector_slider_width).type == TypedValue.TYPE_DIMENSION)
				mSliderWidthAttrs = (int) custom_attrs.getDimension(R.styleable.SliderSelector_slider_width, -1);
			else
				mSliderWidthAttrs = (int) custom_attrs.getFloat(R.styleable.SliderSelector_slider_width, -1);
				
			if(custom_attrs.hasValue(R.styleable.SliderSelector_slider_height)
					&& custom_attrs.peekValue(R.styleable.SliderSelector_slider_height).type == TypedValue.TYPE_DIMENSION)
				mSliderHeightAttrs = (int) custom_attrs.getDimension(R.styleable.SliderSelector_slider_height, -1);
			else
				mSliderHeightAttrs = (int) custom_attrs.getFloat(R.styleable.SliderSelector_slider_height, -1);
				
			if(custom_attrs.hasValue(R.styleable.SliderSelector_slider_margin_top)
					&& custom_attrs.peekValue(R.styleable.SliderSelector_slider_margin_top).type == TypedValue.TYPE_DIMENSION)
				mSliderMarginTopAttrs = (int) custom_attrs.getDimension(R.styleable.SliderSelector_slider_margin_top, 0);
			else
				mSliderMarginTopAttrs = (int) custom_attrs.getFloat(R.styleable.SliderSelector_slider_margin_top, 0);
				
			// Only a real boolean value is honored; any other or missing value keeps selection by
			// touching anywhere enabled.
			if(custom_attrs.hasValue(R.styleable.SliderSelector_select_on_click)
					&& custom_attrs.peekValue(R.styleable.SliderSelector_select_on_click).type == TypedValue.TYPE_INT_BOOLEAN)
				mSelectOnClick = custom_attrs.getBoolean(R.styleable.SliderSelector_select_on_click, true);
			else
				mSelectOnClick = true;
				
			custom_attrs.recycle();
		} else {
			// Made from code: the same defaults as unset attributes.
			mBarWidthAttrs = mBarHeightAttrs = mDividerHeightAttrs = -1;
			mSliderWidthAttrs = mSliderHeightAttrs = -1;
			// Margins keep the field default of 0, as unset attributes do.
			mDividerWidthAttrs = (int) (2*mMetric.density);
			mSelectOnClick = true;
		}
		
	}
	/**
	 * Returns the adapter's item at the committed index, not the one under a slider still being
	 * dragged; null without an adapter.
	 */
	public Object getSelectedItem() {
		Object result = null;
		if(mAdapter!=null) {
			result = mAdapter.getItem(mSelectedItem);
		}
		return result;
	}
	/**
	 * A new adapter starts on its first item and is drawn at once.
	 */
	public void setAdapter(SliderSelectorAdapter<?> adapter) {
		mAdapter = adapter;
		mTmpSelectedItem = 0;
		mSelectedItem = 0;
		invalidate();
	}
	public void setSliderSelectorListener(SliderSelectorListener listener) {
		mSliderSelectorListener = listener;
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int ty;
		int barWidthDp;
		int barHeightDp;
		int barMarginTopDp;
		int barMarginLeftDp;
		// -1 stretches the bar to the full view height or width; the bar is then centered
		// horizontally, so a 200 px bar in a 300 px view starts at x 50.
		barHeightDp = mBarHeightAttrs == -1 ? getHeight() : mBarHeightAttrs;
		barWidthDp = mBarWidthAttrs == -1 ? getWidth() : mBarWidthAttrs;
		barMarginTopDp = mBarMarginTopAttrs;
		barMarginLeftDp = (getWidth()-barWidthDp)/2;
		ty = barMarginTopDp;
		mBar.setBounds(barMarginLeftDp, ty, barMarginLeftDp+barWidthDp, ty+barHeightDp);
		mBar.draw(canvas);
		
		// An adapter without items leaves just the bar: there are no cells to divide it into.
		if(mAdapter!=null && mAdapter.getCount()>0) {
			int items = mAdapter.getCount();
			int dividerWidthDp;
			int dividerHeightDp;
			int dividerMarginTopDp;
			int ox;
			int dx;
			int cellLeft;
			View view;
			Bitmap bitmapText;
			Canvas canvasText;
			
			dividerHeightDp = mDividerHeightAttrs == -1 ? getHeight() : mDividerHeightAttrs;
			dividerWidthDp = mDividerWidthAttrs;
			dividerMarginTopDp = mDividerMarginTopAttrs;
			// Integer division: a 300 px bar with 3 items gives 100 px cells; with 301 px the
			// rightmost pixel falls in no cell.
			dx = barWidthDp/items;
			// Only items-1 dividers, on the inner cell borders, each centered on its border: with
			// left 0, dx 100 and a 4 px divider they start at 98 and 198.
			for (int i = 0; i < items-1; i++) {
				ox = barMarginLeftDp + dx + i*dx - dividerWidthDp/2;
				mDivider.setBounds(ox, dividerMarginTopDp, ox+dividerWidthDp, dividerMarginTopDp+dividerHeightDp);
				mDivider.draw(canvas);
			}
			
			// centers are absolute x coordinates, already offset by the bar's left margin
			mIntervalCenter = new int[items];
			for (int i = 0; i < items; i++) {
				// With left 0 and dx 100, three items get centers 50, 150 and 250.
				mIntervalCenter[i] = dx/2 + barMarginLeftDp + i*dx;
			}
			
			for (int i = 0; i < items; ++i) {
				// Each item's view is requested with no recycled view, laid out to fill a
				// cell-sized bitmap and copied onto the canvas at that cell's left edge and the
				// bar's top; a null view leaves its cell blank.
				view = mAdapter.getView(i, null, null);
				if(view!=null) {
					bitmapText = Bitmap.createBitmap(dx, barHeightDp, Bitmap.Config.ARGB_8888);
					canvasText = new Canvas(bitmapText);

					view.measure(canvasText.getWidth(), canvasText.getHeight());
					view.layout(0, 0, canvasText.getWidth(), canvasText.getHeight());
					view.draw(canvasText);
					cellLeft = barMarginLeftDp + i*dx;
					canvas.drawBitmap(bitmapText, cellLeft, barMarginTopDp, null);
				}
			}
			
			int sliderWidthDp;
			int sliderHeightDp;
			int sliderMarginTopDp;
			int sliderMarginLeftDp;
			// An unset slider width takes one cell and an unset height the view's height.
			sliderWidthDp = mSliderWidthAttrs == -1 ? dx : mSliderWidthAttrs;
	        sliderHeightDp = mSliderHeightAttrs == -1 ? getHeight() : mSliderHeightAttrs;
	        sliderMarginTopDp = mSliderMarginTopAttrs;
	        // While a finger drags, the slider follows mX freely; otherwise it snaps to the
	        // tentative cell's center, so cell 1 with dx 100 and a 100 px slider starts at x 100.
	        if(mOnMoveSlider) {
	        	sliderMarginLeftDp = mX - sliderWidthDp/2;
	        } else {
	        	sliderMarginLeftDp = mIntervalCenter[mTmpSelectedItem] - sliderWidthDp/2;
	        }
	        mSlider.setBounds(sliderMarginLeftDp, sliderMarginTopDp, sliderMarginLeftDp+sliderWidthDp, sliderMarginTopDp+sliderHeightDp);
	        mSlider.draw(canvas);
	        
	        // The selected item's view is drawn over the slider at the slider's size and position,
	        // so it moves with the slider.
	        view = mAdapter.getSelectedView(mTmpSelectedItem, null, null);
	        if(view!=null) {
	        	bitmapText = Bitmap.createBitmap(sliderWidthDp, sliderHeightDp, Bitmap.Config.ARGB_8888);
				canvasText = new Canvas(bitmapText);

				view.measure(canvasText.getWidth(), canvasText.getHeight());
				view.layout(0, 0, canvasText.getWidth(), canvasText.getHeight());
				view.draw(canvasText);
				canvas.drawBitmap(bitmapText, sliderMarginLeftDp, sliderMarginTopDp, null);
	        }
		}
	}
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Without an adapter, touches are still consumed but change nothing.
    	if(mAdapter!=null) {
    		int eventaction = event.getAction();

    		mX = (int) event.getX();
    		mY = (int) event.getY();
    		int items;
			int ds;
			int dsTmp;
			int idx = 0;
    		switch (eventaction) { 
    		case MotionEvent.ACTION_DOWN: // click event  

    			// The slider bounds come from the last onDraw. With select-on-click on, any touch
    			// starts a drag and jumps to the nearest cell; otherwise only a touch on the
    			// slider starts one and leaves the index as it was.
    			if(mSlider.getBounds().contains(mX, mY) || mSelectOnClick) {
    				mOnMoveSlider = true;
    				
    				if(mSelectOnClick) {
	    				items = mAdapter.getCount();
			    		ds = Integer.MAX_VALUE;

						// Nearest center wins, and strict < keeps the lower index on a tie.
						// Centers 50, 150, 250 and x 180 give distances 130, 30, 70, so cell 1.
						for (int i = 0; i < items; i++) {
							dsTmp = Math.abs(mIntervalCenter[i] - mX);
							if(dsTmp<ds) {
								ds = dsTmp;
								idx = i;
							}
						}
						
			    		mTmpSelectedItem = idx;
    				}
    			}

    			break;

    		case MotionEvent.ACTION_MOVE : // slide event

				// Moves that did not start a drag are ignored; during a drag the index follows the
				// nearest cell while the slider itself follows the finger.
				if(mOnMoveSlider) {
		    		items = mAdapter.getCount();
		    		ds = Integer.MAX_VALUE;
		    		
					for (int i = 0; i < items; i++) {
						dsTmp = Math.abs(mIntervalCenter[i] - mX);
						if(dsTmp<ds) {
							ds = dsTmp;
							idx = i;
						}
					}
					
		    		mTmpSelectedItem = idx;
				}
				
				break;

    		case MotionEvent.ACTION_UP: // release event

    			// Ending the drag makes onDraw snap the slider to its cell; the listener is called
    			// only when the committed index actually changes.
    			mOnMoveSlider = false;
    			if(mTmpSelectedItem!=mSelectedItem) {
	    			mSelectedItem = mTmpSelectedItem;
	    			if(mSliderSelectorListener!=null) mSliderSelectorListener.onItemSelected(mAdapter, mSelectedItem);
    			}
    			break;

    		case MotionEvent.ACTION_CANCEL: // gesture taken by a parent: back to the committed cell

    			mOnMoveSlider = false;
    			mTmpSelectedItem = mSelectedItem;
    			break;

    		default:
    			break;            
    		} 
    		// Redraws after every event handled with an adapter, so the slider shows either mX or
    		// the snapped cell.
    		invalidate();
    	}
    	// Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
    	// coming to this view.
    	return true;
    }
	
	/**
	 * Called from onTouchEvent on release with the adapter and the new committed index.
	 */
	public interface SliderSelectorListener {
		void onItemSelected(SliderSelectorAdapter<?> adapterView, int position);
	}
}
