/*
 * Sync failure for exhausted content space. It always carries ERROR_CODE_CONTENT_OUT_OF_SPACE,
 * repeats the message as errorMessage and leaves operation null.
 */
package com.renratro.android.sync.exception;

public class OutOfSpaceException extends SyncException {
	private static final long serialVersionUID = 4326311075530877972L;
	
	public OutOfSpaceException(String message) {
		super(message, ErrorCodes.ERROR_CODE_CONTENT_OUT_OF_SPACE, message, null);
	}
}
