/*
 * Records, in one shared flag, whether the user has changed any input inside a view tree. The
 * constructor walks the tree once and attaches listeners to spinners, compound buttons and edit
 * texts; any of their events calls setChanged, and callers poll isChanged and clear the flag with
 * reset. Controls added to the tree after construction are not watched, and a spinner's existing
 * listener is captured at construction, so it must be set before the detector is built.
 */
package com.eldetec.android.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

public class WidgetChangeDetector implements TextWatcher {
	
	private boolean changed= false;
	
	public WidgetChangeDetector(ViewGroup viewGroup) {
		initialize(viewGroup);
	}
	
	public boolean isChanged() {
		return changed;
	}
	
	public void reset() {
		changed=false;
	}
	
	public void setChanged() {
		changed=true;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		setChanged();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	private class ItemCheckedChangedListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			setChanged();
		}
		
	}
	
	/**
	 * Wraps a spinner's existing listener and forwards only selections that count as changes; the
	 * first event only records the id. Example: starting on id 5, a repeat of 5 is ignored, then 7
	 * marks a change and clears the stored id, so a later return to 5 also counts.
	 */
	private class ItemSelectedListenerWrapper implements AdapterView.OnItemSelectedListener {
		
		private AdapterView.OnItemSelectedListener original=null;
		private boolean initialized=false;
		private long initializedId=Long.MIN_VALUE;

		public ItemSelectedListenerWrapper(AdapterView.OnItemSelectedListener original) {
			this.original=original;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (!initialized) {
				initialized=true;
				initializedId=id;
			} else {
				if (id!=initializedId || !initialized) {
					initializedId=Long.MIN_VALUE;
					setChanged();
					if (original!=null)
						original.onItemSelected(parent, view, position, id);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			if (original!=null)
				original.onNothingSelected(parent);
		}
		
	}
	
	private void initialize(ViewGroup viewGroup) {
		for(int i=0;i<viewGroup.getChildCount();i++) {
			View view = viewGroup.getChildAt(i);
			// Spinner is itself a ViewGroup, so it must be tested before the ViewGroup branch or
			// it would be recursed into instead of having its listener wrapped.
			if (view instanceof Spinner) {
				// We're dealing with a Spinner
				Spinner s = (Spinner)view;
				s.setOnItemSelectedListener(new ItemSelectedListenerWrapper(s.getOnItemSelectedListener()));
			} else if (view instanceof CompoundButton) {
				// We're dealing with a RadioButton, CheckBox
				CompoundButton b = (CompoundButton)view;
				// This replaces any checked-change listener the button already had.
				b.setOnCheckedChangeListener(new ItemCheckedChangedListener());
			} else if (view instanceof EditText) {
				// We're dealing with an EditText
				EditText e = (EditText)view;
				e.addTextChangedListener(this);
			} else if (view instanceof ViewGroup) {
				// We're dealing with a ViewGroup so we need to go deeper and check all children
				ViewGroup nestedViewGroup = (ViewGroup)view;
				initialize(nestedViewGroup);
			}
		}
	}
}
