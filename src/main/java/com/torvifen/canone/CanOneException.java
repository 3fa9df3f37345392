package com.torvifen.canone;

/**
 * A call to the usage-log server failed.
 */
public class CanOneException extends Exception {
	private static final long serialVersionUID = 1L;

	public CanOneException(String msg) {
		super(msg);
	}

	public CanOneException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
