package com.eldetec.ontrack.v40.factory;

/**
 * What a loader delivers: its data, or the exception that stopped it (null on success).
 */
public class AsyncResult<T> {
	private final T mData;
	private final Exception mException;

	public AsyncResult(T data) {
		mData = data;
		mException = null;
	}

	public AsyncResult(Exception exception) {
		mData = null;
		mException = exception;
	}

	public T getData() {
		return mData;
	}

	public Exception getException() {
		return mException;
	}
}
