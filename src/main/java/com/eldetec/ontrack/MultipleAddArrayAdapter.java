/*
 * Builds one entry form per EntryCard in a list. Each form has a type spinner, date and time
 * buttons, a category spinner, a hidden subtype row and a remove button. The form writes the type
 * and the entry date straight into the card's Entry. The date and time pickers are support
 * DialogFragments that keep the tapped button and the Entry. They set the button text using the
 * adapter's static formats and store the new millis back in the Entry. Items must be EntryCard
 * objects, and the context must be a FragmentActivity.
 */
package com.eldetec.ontrack;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.DatabaseHelper;
import com.eldetec.ontrack.database.Entry;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryType;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.ontrack.util.AddEntryHelper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

public class MultipleAddArrayAdapter<T> extends ArrayAdapter<T>
{
	/**
	 * Static so that the static picker fragments can format too. Each constructor call replaces
	 * them using its own context's locale settings.
	 */
	private static DateFormat dateFormat;
	private static DateFormat timeFormat;
	
	public MultipleAddArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects)
	{
		super(context, resource, textViewResourceId, objects);
		
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
  	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

  	// All binding happens only when a view is inflated. A recycled convertView is reused only for
  	// the card it was built for, since it keeps that card's values and listeners.
  	if(convertView == null || ((ViewHolder) convertView.getTag()).entryCard != getItem(position))
		{
			convertView = inflater.inflate(R.layout.entry_single_add, parent, false);
			
  		ViewHolder holder = new ViewHolder();
  		
  		holder.sprTypes = (Spinner)convertView.findViewById(R.id.sprType);
  		holder.edtValue = (EditText)convertView.findViewById(R.id.edtValue);
  		holder.txtUnitOfMeasure = (TextView)convertView.findViewById(R.id.txtUnitOfMeasure);
  		holder.btnEditDate = (Button)convertView.findViewById(R.id.btnEditDate);
  		holder.btnEditTime = (Button)convertView.findViewById(R.id.btnEditTime);
  		holder.sprCategories = (Spinner)convertView.findViewById(R.id.sprCategory);
  		holder.txtReminder = (TextView)convertView.findViewById(R.id.txtReminder);
  		holder.sprSubTypes = (Spinner)convertView.findViewById(R.id.sprSubType);
  		holder.llSubTypes = (LinearLayout)convertView.findViewById(R.id.llSubTypes);
  		holder.edtNote = (EditText)convertView.findViewById(R.id.edtNote);
  		holder.btnClearRemove = (Button)convertView.findViewById(R.id.btnClearRemove);
  		
  		// Get the EntryCard
  		EntryCard entryCard = (EntryCard) getItem(position);
  		holder.entryCard = entryCard;
  		final Entry entry = entryCard.getEntry();
  		entryCard.getReminder();
  		
  		// Setup entry type spinner.
  		EntryContext ec = new EntryContext(getContext());
			EntryType[] types = EntryTypeFactory.getVisibleTypes(ec);
			
			ArrayAdapter<EntryType> typesAdapter = new ArrayAdapter<EntryType>(getContext(), R.layout.spinner_item_bold, types);
			typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			holder.sprTypes.setAdapter(typesAdapter);
			holder.sprTypes.setPromptId(R.string.type);
			
			// Set the spinner to the current type value
			holder.sprTypes.setSelection(entry.getType());
			
			// Setup types selected listener
			holder.sprTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
				{
					if(position >= 0)
					{
						EntryType type = (EntryType) adapterView.getItemAtPosition(position);	
						// The new type is written into the Entry and the unit label follows it.
						// With no selection, the type becomes -1.
						entry.setType(type.getType());
						setUnitOfMeasure(holder);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					entry.setType(-1);	
				}
			});
			
			// Setup Date button to the entry date.
			holder.btnEditDate.setText(dateFormat.format(entry.getEntryDate()));
			
			// Setup Date button to call DatePickerFragment dialog.
			holder.btnEditDate.setOnClickListener(new View.OnClickListener() 
			{
					@Override
					public void onClick(View view) 
					{
						showDatePickerDialog(view, entry);
					}
			});
			
			// Setup Time button to the entry time.
			holder.btnEditTime.setText(timeFormat.format(entry.getEntryDate()));
			
			// Setup Time button to call TimePickerFragment dialog.
			holder.btnEditTime.setOnClickListener(new View.OnClickListener() 
			{
					@Override
					public void onClick(View view) 
					{
						showTimePickerDialog(view, entry);
					}
			});
			
			// Setup categories spinner.
  		Category[] categories = getCategories();
  		
  		AddEntryHelper.updateSpinnerAdapter(holder.sprCategories, R.string.categories, categories);
			
			// Hide subtype spinner.
			holder.llSubTypes.setVisibility(View.GONE);
			
			// Setup Remove/Clear button.
			if(position > 0)
			{
				holder.btnClearRemove.setText(R.string.add_page_remove);
			
				// Every card after the first one can be removed.
				holder.btnClearRemove.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// When remove is clicked.  Remove the card.
						MultipleAddArrayAdapter.this.remove((T) entryCard);
						
						// Notify the list that the data set changed.
						notifyDataSetChanged();
					}
				});
			}
			
			// Set the view holder to the incoming View.
  		convertView.setTag(holder);
		}
		else
		{
			@SuppressWarnings("unused")
			ViewHolder holder = (ViewHolder)convertView.getTag();  			
		}
  	
  	return convertView;
	}

	/**
	 * Retrieves the categories from the database.
	 * @return An array of categories.
	 */
	private Category[] getCategories()
	{
		Category[] categories;
		
		// A new helper is opened per call and closed in finally, even when the query throws.
		DatabaseHelper dbh = new DatabaseHelper(getContext());
		
		try
		{
			categories = dbh.getCategoryDAO().getCategories();
		}
		finally
		{
			dbh.close();
		}
		
		return categories;
	}
	
  public void showDatePickerDialog(View v, Entry entry)
  {
	  DialogFragment newFragment = new DatePickerFragment(v, entry);
	  
	  // This cast throws ClassCastException unless the adapter was built with a FragmentActivity
	  // context.
	  newFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "datePicker");
  }
  
  public void showTimePickerDialog(View v, Entry entry)
  {
	  DialogFragment newFragment = new TimePickerFragment(v, entry);
	  
	  newFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "timePicker");
  }	
  
  public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	  
	  	/**
	  	 * The tapped button and the Entry are kept only in fields, not in fragment arguments, so a
	  	 * recreated fragment has neither.
	  	 */
	  	private View dateView;
	  	private Entry entry;

		/**
		 * The framework restores a showing picker through this constructor. The restored picker
		 * has no card to set, so it is not shown.
		 */
		public DatePickerFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (entry == null) setShowsDialog(false);
		}

	  	public DatePickerFragment(View dateView, Entry entry) {
	  		this.dateView = dateView;
	  		this.entry = entry;
	  	}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Use the entry date as the default date in the picker.
	    	Calendar c = Calendar.getInstance();
	    	// The picker starts on the entry's current date. Calendar.MONTH is zero-based, as
	    	// DatePickerDialog expects.
	    	c.setTimeInMillis(entry.getEntryDate());
	    	
	    	int year = c.get(Calendar.YEAR);
	    	int month = c.get(Calendar.MONTH);
	    	int day = c.get(Calendar.DAY_OF_MONTH);
	    	
	    	return new DatePickerDialog(getActivity(), this, year, month, day); 
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Only year, month and day are replaced, so the time of day is kept. For example, an
			// entry at 14:30 moved to another day is still at 14:30 on that day.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(entry.getEntryDate());
			
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DATE, day);

			((TextView)dateView).setText(dateFormat.format(c.getTime()));
			
			entry.setEntryDate(c.getTime().getTime());
		}  
  }	  

  public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	  
	  	private View timeView;
	  	private Entry entry;

		/**
		 * The framework restores a showing picker through this constructor. The restored picker
		 * has no card to set, so it is not shown.
		 */
		public TimePickerFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (entry == null) setShowsDialog(false);
		}

		public TimePickerFragment(View timeView, Entry entry) {
			this.timeView = timeView;
			this.entry = entry;			
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
	        Calendar calendar = Calendar.getInstance();
	        // The picker starts on the entry's hour and minute. Its 24-hour mode follows the
	        // device setting.
	        calendar.setTimeInMillis(entry.getEntryDate());
	        
	        int hour = calendar.get(Calendar.HOUR_OF_DAY);
	        int minute = calendar.get(Calendar.MINUTE);

	        return new TimePickerDialog(getActivity(), this, hour, minute,
	                android.text.format.DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Only the hour and minute change, so the date is kept and seconds and milliseconds
			// keep their old values.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(entry.getEntryDate());
			
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			
			((TextView)timeView).setText(timeFormat.format(c.getTime()));
			
			entry.setEntryDate(c.getTime().getTime());
		}	  
	  }
  
  private void setUnitOfMeasure(ViewHolder holder)
  {
  	// getSelectedItem is null when the spinner has no selection. In that case the unit label is
  	// left unchanged.
  	EntryType type = (EntryType)holder.sprTypes.getSelectedItem();
  	
  	if(type != null)
  	{
  		String units = type.getMeasurementUnit(new EntryContext(getContext()));
  		
  		holder.txtUnitOfMeasure.setText(units);
  	}
  }
  
  /**
   * Stored as the row view's tag. entryCard tells getView which card a recycled view was built
   * for.
   */
  private class ViewHolder
  {
		public Spinner sprTypes;
		public EditText edtValue;
		public TextView txtUnitOfMeasure;
		public Button btnEditDate;
		public Button btnEditTime;
		public Spinner sprCategories;
		public TextView txtReminder;
		public Spinner sprSubTypes;
		public LinearLayout llSubTypes;
		public EditText edtNote;
		public Button btnClearRemove;
		public EntryCard entryCard;
  }
}
