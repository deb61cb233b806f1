/*
 * Base checked exception for sync failures that keeps three immutable values beside the message:
 * an error code, an error message and an operation. The four constructors differ only in whether a
 * cause is chained and whether an error message is given. The two without an error message leave
 * it null, so callers of getErrorMessage must handle null.
 */
package com.renratro.android.sync.exception;

public class SyncException extends Exception {
	
	private static final long serialVersionUID = 4623200805230643847L;
	
	private final String f_errorCode;
	private final String f_errorMessage;
	private final String f_operation;

	public SyncException(String message, String errorCode, String errorMessage, String operation) {
		super(message);
		f_errorCode = errorCode;
		f_errorMessage = errorMessage;
		f_operation = operation;
	}

	public SyncException(String message, String errorCode, String errorMessage, Throwable e, String operation) {
		super(message, e);
		f_errorCode = errorCode;
		f_errorMessage = errorMessage;
		f_operation = operation;
	}
	
	public SyncException(String message, String errorCode, String operation) {
		super(message);
		f_errorCode = errorCode;
		f_errorMessage = null;
		f_operation = operation;
	}

	public SyncException(String message, String errorCode, Throwable e, String operation) {
		super(message, e);
		f_errorCode = errorCode;
		f_errorMessage = null;
		f_operation = operation;
	}
	
	public String getErrorCode() {
		return this.f_errorCode;
	}
	
	public String getErrorMessage() {
		return this.f_errorMessage;
	}
	
	public String getOperation() {
		return this.f_operation;
	}

}
