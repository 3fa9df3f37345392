/*
 * Formats export rows as delimited text, choosing the separator once per instance in the
 * constructor. Header and footer write nothing, so the file holds only records, each ended by
 * println.
 */
package com.eldetec.ontrack.export;

import android.content.Context;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Writes one line per record: id, quoted date, type, sub-type, category, value and quoted note.
 * A type, sub-type or category holding the separator or a quote is quoted too, and quotes inside
 * quoted fields are doubled.
 */
public class CSVExportType implements ExportType {
	/**
	 * Becomes ';' when the locale's decimal separator is a comma, so a value such as 5,6 stays one
	 * field.
	 */
	private char SEPARATOR = ',';
	/**
	 * One Date and one DateFormat are reused for every record, so an instance formats one record
	 * at a time.
	 */
	private Date entryDate = new Date();
	DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
			DateFormat.MEDIUM);

	public CSVExportType() {
		NumberFormat format = NumberFormat.getNumberInstance();
		if (format instanceof DecimalFormat) {
			DecimalFormat df = (DecimalFormat) format;
			DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
			if (dfs.getDecimalSeparator() == ',') {
				SEPARATOR = ';';
			}
		}
	}

	public void writeFooter(Context context, PrintWriter out) {

	}

	public void writeHeader(Context context, PrintWriter out) {

	}

	public void writeRecord(Context context, PrintWriter out, long id,
			long datetime, String type, String subtype, String category,
			String value, String note) {
		out.print(id);
		out.print(SEPARATOR);
		entryDate.setTime(datetime);
		out.print(new StringBuilder()//
				.append('"')//
				.append(format.format(entryDate))//
				.append('"')//
				.toString());
		out.print(SEPARATOR);
		out.print(field(type));
		out.print(SEPARATOR);
		out.print(field(subtype));
		out.print(SEPARATOR);
		out.print(field(category));
		out.print(SEPARATOR);
		out.print(value);
		out.print(SEPARATOR);
		// The note is always quoted, and null is written as two quote characters.
		out.println(quote(note == null ? "" : note));
	}

	private String field(String text) {
		// For example, a,b becomes "a,b" and say "hi" becomes "say ""hi""". The value field is
		// printed without this check.
		return text.indexOf(SEPARATOR) < 0 && text.indexOf('"') < 0 ? text : quote(text);
	}

	private static String quote(String text) {
		return '"' + text.replace("\"", "\"\"") + '"';
	}

}
