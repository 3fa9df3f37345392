/*
 * Exception for a failed service call, holding either a cause or an HTTP status code; getErrorCode
 * returns 0 when built from a cause.
 */
package com.eldetec.ontrack.v40.services;

/**
 * Exception thrown from REST service.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	private int mErrorCode = 0;

	public ServiceException(String msg, Throwable e) {
		super(msg, e);
	}

	public ServiceException(int errorCode, String msg) {
		super(msg);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
