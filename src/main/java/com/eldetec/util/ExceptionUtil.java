package com.eldetec.util;

/**
 * Exception helpers.
 */
public class ExceptionUtil {

	/**
	 * A message to show for e: its own (localized) message, else that of the first cause that
	 * has one, else the class name. Never null or empty.
	 */
	public static String getExceptionMessage(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			String message = t.getLocalizedMessage();
			if (message != null && message.trim().length() > 0) {
				return message;
			}
		}
		return e.getClass().getName();
	}
}
