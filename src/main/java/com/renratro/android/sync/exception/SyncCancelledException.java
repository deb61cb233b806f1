/*
 * Signals a cancelled sync. Both constructors leave error code, error message and operation null,
 * keeping only the message and an optional cause.
 */
package com.renratro.android.sync.exception;

public class SyncCancelledException extends SyncException {

	private static final long serialVersionUID = 4923244683044230086L;
	
	public SyncCancelledException(String message ) {
		super(message, null, null);
	}
	public SyncCancelledException(String message, Throwable e ) {
		super(message, null, e, null);
	}
}
