/*
 * Builds a date-range filter dialog around a spinner of labels: four choices for the short filter
 * type, and six otherwise. On OK the listener receives the spinner position, not a date constant,
 * so index 0 means today and index 2 the last thirty days. Cancel only closes the dialog. The
 * builder is a static helper and cannot be instantiated.
 */
package com.eldetec.ontrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.eldetec.ontrack.util.Constants;

public class FilterDialogBuilder {

  public interface DateFilterListener {
    public void setDateRange(int dateRange);
  }

  private FilterDialogBuilder() {
  }
  
  public static Dialog createFilterDialog(final Activity activity, int defaultDateRange, int filterType, final DateFilterListener listener) {

    View view = LayoutInflater.from(activity).inflate(
            R.layout.simple_spinner_editor, null);
    final Spinner spinner = (Spinner)view.findViewById(R.id.sprDateRange);
    String [] ranges;
    if (filterType == Constants.TYPE_SHORT_FILTER)
    {
      ranges = new String[] { 
          activity.getString(R.string.today),
          activity.getString(R.string.last_week),
          activity.getString(R.string.last_thirty_days),
          activity.getString(R.string.last_ninety_days)
      };
    }
    else {
      ranges = new String[] { 
          activity.getString(R.string.today),
          activity.getString(R.string.last_week),
          activity.getString(R.string.last_thirty_days),
          activity.getString(R.string.last_ninety_days),
          activity.getString(R.string.last_half_year),
          activity.getString(R.string.last_year)
      };
    }
    ArrayAdapter<String> rangesAdapter = new ArrayAdapter<String>(activity,
            android.R.layout.simple_spinner_item, ranges);
    spinner.setAdapter(rangesAdapter);
    spinner.setPromptId(R.string.date_range);
    rangesAdapter
            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    // defaultDateRange is a list index and has to exist in the chosen list; 5 (last year) exists
    // only in the six-item list.
    spinner.setSelection(defaultDateRange);

    Dialog filterDialog = new AlertDialog.Builder(activity).setTitle(R.string.filter).setView(view)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // Reads the position at click time, so choosing "last ninety days" passes 3.
                listener.setDateRange(spinner.getSelectedItemPosition());
              }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
              }
            }).create();
    return filterDialog;
  }

}
