/*
 * Writes entries as an HTML table. writeHeader opens the document and the table with its column
 * headings, writeRecord adds one row per entry, and writeFooter closes the table and the document,
 * so the calls must come in that order. Between calls the instance keeps the day of the last
 * record written. It inserts a full-width date heading whenever a record falls on a different day
 * than the record before it. Type, subtype, category and note text are HTML-encoded, and the value
 * cell is written as given.
 */
package com.eldetec.ontrack.export;

import android.content.Context;
import android.text.TextUtils;

import com.eldetec.ontrack.R;
import com.eldetec.util.DateUtil;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HTMLExportType implements ExportType {

	private Calendar calendar = Calendar.getInstance();
	/**
	 * Reused for every formatting call instead of allocating a Date per record.
	 */
	private Date entryDate = new Date();
	/**
	 * Puts the full weekday name in front of the locale's long date pattern, for the per-day
	 * heading rows.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("EEEEE " + ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.LONG)).toPattern());
	private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	/**
	 * Start of the previous record's day in milliseconds, and 0 until the first record has been
	 * written.
	 */
	private long lastday = 0;

	@Override
	public void writeFooter(Context context, PrintWriter out) {
		out.println("</table></body></html>");
	}

	@Override
	public void writeHeader(Context context, PrintWriter out) {
		out.println("<html>");
		out.println("<head><META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\"><title>OnTrack Diabetes Records</title></head>");
		out.println("<body>");
		out.println("<style>");
		out.println(".data-table {font: normal 14px georgia, serif; background-color: #FFFFFF; border: solid 1px #787878; border-collapse: collapse;}");
		out.println(".data-table td {border: solid 1px #787878; text-align: left; padding: 4px}");
		out.println(".data-table th {background-color: #D9D9D9; border: solid 1px #787878; text-align: left; padding: 4px}");
		out.println("</style>");
		out.println("<table class='data-table'><tr>");
		out.println("<th>" + context.getString(R.string.date_time) + "</th>");
		out.println("<th>" + context.getString(R.string.type) + "</th>");
		out.println("<th>" + context.getString(R.string.subtype) + "</th>");
		out.println("<th>" + context.getString(R.string.category) + "</th>");
		out.println("<th>" + context.getString(R.string.value) + "</th>");
		out.println("<th>" + context.getString(R.string.note) + "</th>");
		out.println("</tr>");
	}

	@Override
	public void writeRecord(Context context, PrintWriter out, long id, long datetime, String type, String subtype, String category, String value, String note) {
		calendar.setTimeInMillis(datetime);
		// Truncates to the start of the day, so records from the same day compare equal to
		// lastday.
		DateUtil.trimTime(calendar);
		
		if (lastday != calendar.getTimeInMillis()) {
			lastday = calendar.getTimeInMillis(); 
			out.println("<tr>");
			entryDate.setTime(calendar.getTimeInMillis());
			// colspan=6 spans all six columns opened in writeHeader.
			out.println("<th colspan=6>" + dateFormat.format(entryDate) + "</th>");
			out.println("</tr>");
		}
		out.println("<tr>");
		entryDate.setTime(datetime);
		out.println("<td>" + timeFormat.format(entryDate) + "</td>");
		out.println("<td>" + TextUtils.htmlEncode(type) + "</td>");
		out.println("<td>" + TextUtils.htmlEncode(subtype) + "</td>");
		out.println("<td>" + TextUtils.htmlEncode(category) + "</td>");
		out.println("<td style='text-align:right'>" + value + "</td>");
		// A null note becomes an empty cell.
		out.println("<td>" + (note == null ? "" : TextUtils.htmlEncode(note)) + "</td>");
		out.println("</tr>");
	}

}
