package com.eldetec.android.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;

/**
 * A list of items, each with a check box. The adapter keeps the checked state of each position
 * itself (the list needs no choice mode, and recycled rows show the right state); tapping a row
 * toggles it and tells the listener. The row layout is a Checkable TextView, or holds one as
 * android.R.id.text1; its label is the item's toString().
 */
public class CheckBoxAdapter<T> extends ArrayAdapter<T> {
	
	public interface OnCheckedChangeListener {
		void onCheckedChanged(int position, boolean isChecked);
	}
	
	private final SparseBooleanArray checked = new SparseBooleanArray();
	private OnCheckedChangeListener checkedListener;
	
	public CheckBoxAdapter(Context context, int rowLayout, T[] items) {
		super(context, rowLayout, android.R.id.text1, items);
	}
	
	public boolean isChecked(int position) {
		return checked.get(position);
	}
	
	/**
	 * Sets the state from code; the listener hears only the user's taps.
	 */
	public void setChecked(int position, boolean isChecked) {
		checked.put(position, isChecked);
		notifyDataSetChanged();
	}
	
	public void setCheckedListener(OnCheckedChangeListener listener) {
		this.checkedListener = listener;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		final Checkable box = (Checkable) (row instanceof Checkable ? row : row.findViewById(android.R.id.text1));
		box.setChecked(isChecked(position));
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isChecked = !isChecked(position);
				checked.put(position, isChecked);
				box.setChecked(isChecked);
				if (checkedListener != null) {
					checkedListener.onCheckedChanged(position, isChecked);
				}
			}
		});
		return row;
	}
}
