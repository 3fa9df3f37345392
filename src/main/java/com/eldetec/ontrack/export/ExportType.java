/*
 * Contract for output formats: ExportRecords calls writeHeader once, writeRecord for each cursor
 * row, then writeFooter, all on one PrintWriter.
 */
package com.eldetec.ontrack.export;

import android.content.Context;

import java.io.PrintWriter;

public interface ExportType {
	/**
	 * Writes a single entry record.
	 */
	void writeRecord(Context context, PrintWriter out, long id, long datetime, String type, String subtype, String category, String value, String notes);

	void writeHeader(Context context, PrintWriter out);

	void writeFooter(Context context, PrintWriter out);
}
