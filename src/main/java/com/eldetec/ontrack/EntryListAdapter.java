/*
 * Supplies journal entries to a sticky-header list, newest first, with one header for each day.
 * setCategories and setSubTypes fill the id lookup maps that bindEntry reads, so both must be
 * called before rows are drawn. add keeps the order by inserting in place. Each mutator fires
 * notifyDataSetChanged only while the adapter is unlocked, which lets callers batch several
 * changes between lock() and unLock() into a single refresh.
 */
package com.eldetec.ontrack;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldetec.ontrack.database.Category;
import com.eldetec.ontrack.database.Entry;
import com.eldetec.ontrack.database.SubType;
import com.eldetec.ontrack.types.EntryContext;
import com.eldetec.ontrack.types.EntryTypeFactory;
import com.eldetec.util.DateUtil;
import com.eldetec.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EntryListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

  private final static int SEPARATOR_VIEW_ID = R.layout.home_seperator;
  
	private final static int VIEW_ENTRY_TYPE = 1;
  
  private ArrayList<Entry> entries;

  private int ENTRY_VIEW_ID = R.layout.home_entry;
  private LayoutInflater inflater;
  private Context context;
	private EntryContext ec;

  private HashMap<Long, Category> categoryMap;
  private HashMap<Long, SubType> subTypeMap;
  private SubType defaultSubType;
  /**
   * Nesting depth of lock() calls; while above zero, mutators change data silently and the final
   * unLock() refreshes once.
   */
  private int lockCount;
  private long startRange;
  private long endRange;
  /**
   * -1 disables a bound, because bindEntry only applies a bound that is greater than zero.
   */
  private double glucoseLowRange = -1;
  private double glucoseHighRange = -1;
  private boolean highlightNotes = false;


  public EntryListAdapter(Activity context) {
    this(context, null);
  }

  public EntryListAdapter(Activity context, ArrayList<Entry> entries) {
    this.context = context;
  	ec = new EntryContext(this.context);
    this.entries = entries;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public int getCount() {
    return (entries.size());
  }


  @Override
  public Object getItem(int position) {
    return (entries.get(position));
  }

  @Override
  public long getItemId(int position) {
    return (entries.get(position).getId());
  }
  

  public void setCategories(Category[] categories) {
    categoryMap = new HashMap<Long, Category>();
    for (int i = 0; i < categories.length; i++){
      categoryMap.put(categories[i].getId(), categories[i]);
    }
    if (lockCount == 0) {
      notifyDataSetChanged();
    }
  }
  public void setSubTypes(SubType[] subTypes) {
    subTypeMap = new HashMap<Long, SubType>();
    for (int i = 0; i < subTypes.length; i++){
      subTypeMap.put(subTypes[i].getId(), subTypes[i]);
      if (subTypes[i].isDefault()) {
        defaultSubType = subTypes[i]; 
      }
    }
    if (lockCount == 0) {
      notifyDataSetChanged();
    }
  }
  
  public void setEntries(ArrayList<Entry> entries) {
    this.entries = entries;
    if (lockCount == 0) {
      notifyDataSetChanged();
    }
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }
  
  @Override
  public boolean isEnabled(int position) {
    boolean result;
    // Rows whose id is negative are shown but cannot be clicked.
    try {
      // only items with a non-negative id are enabled
      result = (entries.get(position).getId() >= 0L);
    }
    catch (IndexOutOfBoundsException e) {
      result = super.isEnabled(position);
    }
    return (result);
  }
    
  @Override
  public int getItemViewType(int position) {
    return VIEW_ENTRY_TYPE;
  }
  
  @Override
  public int getViewTypeCount() {
    return (2);
  }
  
  @Override
  public boolean hasStableIds() {
    // Ids are entry ids, and add() refuses duplicate ids, which keeps them unique for the list.
    return (true);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View result;
    // A recycled view already carries its EntryViewHolder as its tag, which bind reads back.
    if (convertView != null) {
      result = convertView;
    }
    else {
      result = inflater.inflate(ENTRY_VIEW_ID, parent, false);
      
      EntryViewHolder holder = new EntryViewHolder();
      
      holder.category = (TextView) result.findViewById(R.id.grid_category_view);
      holder.time = (TextView) result.findViewById(R.id.grid_time_view);
      holder.type = (TextView) result.findViewById(R.id.grid_statistic_type_id_view);
      holder.type2 = (TextView) result.findViewById(R.id.grid_statistic_type_id_view_2);
      holder.value = (TextView) result.findViewById(R.id.grid_value_view);
      holder.separator_line =  result.findViewById(R.id.grid_item_separator_line);
      holder.note_img = (ImageView)result.findViewById(R.id.grid_note_img);
      result.setTag(holder);
    }
    bind(position, result);
    return (result);
  }
  
  public void lock() {
    lockCount++;
  }
  
  public void unLock() {
    lockCount--;
    if (lockCount == 0) {
      notifyDataSetChanged();
    }
  }

  public void delete(long id) {
  }


  public void add(Entry entry) {
    // Accepts only dates from startRange up to, but not including, endRange plus one day
    // (86,400,000 ms).
    if (entry.getEntryDate() < startRange) {
      return;
    }
    if (entry.getEntryDate() >= endRange + AlarmManager.INTERVAL_DAY) {
      return;
    }
    // An entry whose id is already in the list is ignored.
    for (int i = 0; i < entries.size(); i++) {
      if (entry.getId() == entries.get(i).getId()) {
        return;
      }
    }

    // Inserts before the first entry it sorts ahead of; with dates [300, 200, 100], a new entry
    // dated 250 goes at index 1, and an entry older than all of them is appended.
    for (int i = 0; i < entries.size(); i++){
      if (isGreaterSortOrder(entry, entries.get(i))){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(entry.getEntryDate());
        DateUtil.trimTime(calendar);
        entries.add(i, entry);
        if (lockCount == 0) {
          notifyDataSetChanged();
        }
        return;
      }
    }
    entries.add(entry);
    if (lockCount == 0) {
      notifyDataSetChanged();
    }
  }

  private boolean isGreaterSortOrder(Entry entry1, Entry entry2){
	  // True when entry1 is later, or on an equal date when its id is smaller; for equal dates,
	  // ids 4 and 9 put id 4 first.
	  return (entry1.getEntryDate() == entry2.getEntryDate() && entry1.getId() < entry2.getId()) || entry1.getEntryDate() > entry2.getEntryDate(); 
  }  
  
  public void setGlucoseRanges(double low, double high)
  {
    this.glucoseLowRange = low;
    this.glucoseHighRange = high;
  }

  public void setHighlightNotes(boolean value)
  {
    this.highlightNotes = value;
  }

  public void update(Entry entry){
	    int i;
	    for (i = 0; i < entries.size(); i++){
	      if (entries.get(i).getId() == entry.getId()){
          // An unchanged date keeps the row's position, so the entry is replaced in place;
          // otherwise it is removed and re-added so add() re-sorts it, which also drops it if the
          // new date falls outside the range. An id not in the list changes nothing.
          if (entries.get(i).getEntryDate() == entry.getEntryDate()){
            entries.set(i, entry);
            if (lockCount == 0) {
              notifyDataSetChanged();
            }
          }
          else {
            entries.remove(i);
            add(entry);
          }
	        return;
	      }
	    } 
	  }

  public void remove(int position)
  {
    entries.remove(position);
    if (lockCount == 0) {
      notifyDataSetChanged();
    }
  }
	
	public long getStartRange() {
		return startRange;
	}

	public void setStartRange(long startRange) {
		this.startRange = startRange;
	}

	public long getEndRange() {
		return endRange;
	}

	public void setEndRange(long endRange) {
		this.endRange = endRange;
	}

  protected void bind(int position, View view) {
      bindEntry(position, view);
  }
  
	protected void bindEntry(int position, View view) {
		EntryViewHolder holder = (EntryViewHolder)view.getTag();
		Entry entry = entries.get(position);

    String note_str = entry.getNote();
    // A note made only of whitespace is also treated as empty, so the icon shows only when
    // highlighting is on and the note has visible text.
    boolean empty_note = StringUtil.isEmpty(note_str);
    if (!empty_note)
    {
			empty_note = true;
			for (int i=0;i<note_str.length();i++)
			{
					char c = note_str.charAt(i);
					if (Character.isWhitespace(c) == false)
					{
						empty_note = false;
						break;
					}
			}
    }
  
		if (highlightNotes && ! empty_note) {
	      holder.note_img.setVisibility(View.VISIBLE);
		} else {
	      holder.note_img.setVisibility(View.GONE);
		}
		
		holder.time.setText(DateUtils.formatDateTime(context, entry.getEntryDate(),
				DateUtils.FORMAT_SHOW_TIME));
		
		String time_text = holder.time.getText().toString();
		
		// Inserts a space before a trailing AM/PM, turning "9:30AM" into "9:30 AM".
		if ( time_text.endsWith("AM") || time_text.endsWith("PM")) {
		  
      String tt1 = time_text.substring(0,time_text.length()-2);
      String tt2 = time_text.substring(time_text.length()-2);
      
      time_text=tt1+" "+tt2;
		  
		  holder.time.setText(time_text);
		}
		
		
		String value = EntryTypeFactory.getTypeString(entry.getType());
    holder.type.setText(value);
    holder.type2.setText("");
		// For a non-default subtype found in the map, the subtype name becomes the main label and
		// the type name moves to the second line in capitals; Locale.ENGLISH keeps the
		// upper-casing independent of the device language.
		if (entry.getSubTypeId() != defaultSubType.getId()) {
      SubType subType = subTypeMap.get(entry.getSubTypeId());
      if (subType != null) {
        holder.type.setText(subType.getName());
        holder.type2.setText(value.toUpperCase(Locale.ENGLISH));
      } 
    } 
    // An unknown or default category leaves the label blank. The text is set on both paths so a
    // recycled row never keeps an old value.
    Category category = categoryMap.get(entry.getCategoryId());
    if (category != null && !category.isDefault()) {
      holder.category.setText(category.getName());
    }
    else {
      holder.category.setText("");
    }

      // Colour for low/high/normal value
      boolean cond_mag=false;
      boolean cond_min=false;
      // With low 70 and high 180, a glucose value of 200 is drawn red and 120 in the teal colour;
      // entries of other types are never red.
      if(entry.getType()==EntryTypeFactory.TYPE_GLUCOSE && glucoseHighRange >0 && entry.getValue() > glucoseHighRange)
        cond_mag=true;
      if(entry.getType()==EntryTypeFactory.TYPE_GLUCOSE && glucoseLowRange >0 && entry.getValue() < glucoseLowRange)
        cond_min=true;  
        
      if(cond_mag || cond_min)
      {
        holder.value.setTextColor(Color.RED);
      }
      else
      {
        // Colour is set on both branches because a recycled view could otherwise keep red from an
        // earlier row.
        holder.value.setTextColor(Color.rgb(78, 170, 177));
      }
    holder.value.setText(entry.getFormattedValue(ec));
	}
  
  static class EntryViewHolder {
    TextView category;
    TextView time;
    TextView type;
    TextView type2;
    TextView value;
    View separator_line;
    ImageView note_img;
  }

  static class SeperatorViewHolder {
    TextView text;
  }

  @Override
  public View getHeaderView(int position, View convertView, ViewGroup parent) {
    SeperatorViewHolder holder;
    if (convertView == null) {
      holder = new SeperatorViewHolder();
      convertView =  inflater.inflate(SEPARATOR_VIEW_ID, parent, false);
      holder.text = (TextView) convertView.findViewById(R.id.grid_date_view);
      convertView.setTag(holder);
    } else {
      holder = (SeperatorViewHolder) convertView.getTag();
    }

    holder.text.setText(DateUtils.formatDateTime(context, entries.get(position).getEntryDate(),
        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_YEAR
            | DateUtils.FORMAT_SHOW_DATE));

    return convertView;
  }

  @Override
  public long getHeaderId(int position) {
    // Entries on the same day as trimmed by DateUtil.trimTime share one header id, so the sorted
    // list groups them under a single date header.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(entries.get(position).getEntryDate());
    DateUtil.trimTime(cal);
    return cal.getTimeInMillis();
  }
}
