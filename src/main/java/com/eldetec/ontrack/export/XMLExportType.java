/*
 * Writes entries as XML. writeHeader and writeFooter write the ontrack root element, and each
 * writeRecord call adds one indented record element. A record holds the id, a date-time with zone
 * offset, type, subtype, category and value, plus the note in a CDATA section when
 * StringUtil.isEmpty reports it non-empty.
 */
package com.eldetec.ontrack.export;

import android.content.Context;
import android.text.TextUtils;

import com.eldetec.util.StringUtil;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XMLExportType implements ExportType {

	private static final String XML_SPACER = "    ";
	private Date entryDate = new Date();
	/**
	 * The Z pattern letter yields an offset such as +0100 with no colon, and format(Date) adds the
	 * colon.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	@Override
	public void writeFooter(Context context, PrintWriter out) {
		out.println("</ontrack>");
	}

	@Override
	public void writeHeader(Context context, PrintWriter out) {
		out.println("<ontrack>");
	}

	@Override
	public void writeRecord(Context context, PrintWriter out, long id, long datetime, String type, String subtype, String category, String value, String note) {
		out.println(XML_SPACER + "<record>");
		out.println(XML_SPACER + XML_SPACER + "<id>" + id + "</id>");
		entryDate.setTime(datetime);
		out.println(XML_SPACER + XML_SPACER + "<datetime>" + format(entryDate) + "</datetime>");
		out.println(XML_SPACER + XML_SPACER + "<type>" + TextUtils.htmlEncode(type) + "</type>");
		out.println(XML_SPACER + XML_SPACER + "<subtype>" + TextUtils.htmlEncode(subtype) + "</subtype>");
		out.println(XML_SPACER + XML_SPACER + "<category>" + TextUtils.htmlEncode(category) + "</category>");
		out.println(XML_SPACER + XML_SPACER + "<value>" + value + "</value>");
		if (!StringUtil.isEmpty(note)) out.println(XML_SPACER + XML_SPACER + "<note><![CDATA[" + note + "]]></note>");
		out.println(XML_SPACER + "</record>");
	}
	
	private String format(Date xmlDateTime) {
		String s = format.format(xmlDateTime);
		StringBuilder sb = new StringBuilder(s);
		// The date-time part is 19 characters, so the offset sign sits at index 19 and the two
		// hour digits at 20 and 21. Inserting at 22 turns +0100 into +01:00.
		sb.insert(22, ':');
		return sb.toString();
	}

}
