package com.eldetec.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows the user reorders by dragging. A drag starts with a touch on a row's
 * right edge (the width of a touch target, where rows show their grip); while it lasts the row
 * is shaded and a bar shows where it will land. On release the DropListener hears
 * drop(from, to), with to the slot between rows counted in the list before the row is taken
 * out: moving B of [A,B,C,D,E] between D and E gives drop(1, 4). Touches elsewhere keep the
 * usual clicks, long presses and context menus; a tap on the grip counts as a click.
 */
public class SortableListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private final int handleWidth;
	private final int touchSlop;
	private final Paint rowPaint = new Paint();
	private final Paint slotPaint = new Paint();
	private int dragFrom = INVALID_POSITION;
	private int dropSlot = INVALID_POSITION;
	private float downY;
	private boolean moved;

	public SortableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		handleWidth = (int) (48 * density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		rowPaint.setColor(Color.argb(64, 0, 120, 215));
		slotPaint.setColor(Color.rgb(0, 120, 215));
		slotPaint.setStrokeWidth(3 * density);
	}

	public void setDropListener(DropListener listener) {
		this.dropListener = listener;
	}

	/**
	 * Accepted for the callers but never called: rows are removed through their context menus,
	 * which know which rows may go.
	 */
	public void setRemoveListener(RemoveListener listener) {
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (dropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN
				&& ev.getX() >= getWidth() - handleWidth) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION) {
				dragFrom = position;
				dropSlot = position;
				downY = ev.getY();
				moved = false;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				invalidate();
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getY() - downY) > touchSlop) {
				moved = true;
			}
			if (moved) {
				// Near the top or bottom edge the list scrolls on under the finger.
				int edge = getHeight() / 6;
				if (y < edge) {
					smoothScrollBy(-edge / 2, 50);
				} else if (y > getHeight() - edge) {
					smoothScrollBy(edge / 2, 50);
				}
				int slot = slotAt(y);
				if (slot != INVALID_POSITION) {
					dropSlot = slot;
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			int from = dragFrom;
			int to = moved ? slotAt(y) : INVALID_POSITION;
			if (to == INVALID_POSITION) {
				to = dropSlot;
			}
			endDrag();
			if (!moved) {
				View row = getChildAt(from - getFirstVisiblePosition());
				performItemClick(row, from, getItemIdAtPosition(from));
			} else if (to != from && to != from + 1 && dropListener != null) {
				dropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		return true;
	}

	private void endDrag() {
		dragFrom = INVALID_POSITION;
		dropSlot = INVALID_POSITION;
		invalidate();
	}

	/**
	 * The slot at height y: the position of the row whose upper half holds y, the position after
	 * it for its lower half, and the count of the rows below the last one.
	 */
	private int slotAt(int y) {
		int count = getChildCount();
		if (count == 0) {
			return INVALID_POSITION;
		}
		int first = getFirstVisiblePosition();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (y < (child.getTop() + child.getBottom()) / 2) {
				return first + i;
			}
		}
		return Math.min(first + count, getCount());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragFrom == INVALID_POSITION) {
			return;
		}
		int first = getFirstVisiblePosition();
		int count = getChildCount();
		View row = getChildAt(dragFrom - first);
		if (row != null) {
			canvas.drawRect(row.getLeft(), row.getTop(), row.getRight(), row.getBottom(), rowPaint);
		}
		if (moved && count > 0 && dropSlot >= first && dropSlot <= first + count) {
			int y = dropSlot < first + count ? getChildAt(dropSlot - first).getTop()
					: getChildAt(count - 1).getBottom();
			canvas.drawLine(0, y, getWidth(), y, slotPaint);
		}
	}
}
