/*
 * Sync failure during a property exchange, carrying an error code chosen by the caller and a
 * server error message.
 */
package com.renratro.android.sync.exception;

public class PropertyExchangeException extends SyncException {

	private static final long serialVersionUID = -8520270204281046294L;

	public PropertyExchangeException(String message, String errorCode, String errorMessage) {
		super(message, errorCode, errorMessage, null);
	}

	public PropertyExchangeException(String message, String errorCode, String errorMessage, Throwable e) {
		super(message, errorCode, errorMessage, e, null);
	}
	
	/**
	 * Only this constructor records an operation; the other two leave getOperation returning null.
	 */
	public PropertyExchangeException(String message, String errorCode, String errorMessage, String operation) {
		super(message, errorCode, errorMessage, operation);
	}

}
