package com.eldetec.ontrack.v40.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * Registers itself for every global layout pass in each constructor, so the text keeps shrinking
 * until it fits on one line, or on one line per line break that the text holds.
 */
public class LineFittingTextView extends TextView implements
		ViewTreeObserver.OnGlobalLayoutListener {

	public LineFittingTextView(Context context) {
		super(context);

		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(this);
	}

	public LineFittingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(this);
	}

	public LineFittingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onGlobalLayout() {
		// Shrink the text (in pixels) until no line wraps; a line break of the text's own always
		// starts a line, however small the text.
		if (getLineCount() > getText().toString().split("\n", -1).length) {
			// This takes 2 pixels off per pass. The relayout this triggers calls the method again,
			// until no line wraps.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 2.0F);
		}
	}
}
