package com.torvifen.lib.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the items of a SliderSelector and the views that show them.
 */
public interface SliderSelectorAdapter<T> {

	public int getCount();

	public T getItem(int position);

	/**
	 * The view of an item on the bar.
	 */
	public View getView(int position, View convertView, ViewGroup parent);

	/**
	 * The view of the selected item, shown on the slider.
	 */
	public View getSelectedView(int position, View convertView, ViewGroup parent);
}
