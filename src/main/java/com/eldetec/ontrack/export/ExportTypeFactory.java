package com.eldetec.ontrack.export;

/**
 * Simple Factory pattern implementation to create an ExportType based on the
 * ExportType name.
 */
public class ExportTypeFactory {
	public static final String FORMAT_CSV = "CSV";
	public static final String FORMAT_XML = "XML";
	public static final String FORMAT_HTML = "HTML";
	/**
	 * This order is the order shown in the spinner. Each name also becomes the lower-cased file
	 * extension and MIME subtype.
	 */
	public static final String[] FORMATS = new String[] { FORMAT_CSV,
			FORMAT_XML, FORMAT_HTML };

	/**
	 * Get the exporter for the given type.
	 * 
	 * @param exportType
	 *            the exporter type to return
	 */
	public static ExportType getExporter(String exportType) {
		// Returns null for an unknown or null name. A new instance is created on every call, since
		// exporters keep per-instance state.
		ExportType exporter = null;
		if (FORMAT_CSV.equals(exportType)) {
			exporter = new CSVExportType();
		} else if (FORMAT_XML.equals(exportType)) {
			exporter = new XMLExportType();
		} else if (FORMAT_HTML.equals(exportType)) {
			exporter = new HTMLExportType();
		}
		return exporter;
	}
}
