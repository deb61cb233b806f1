/*
 * Checked exception holding a display message separate from the message given to Exception, read
 * back through getDisplayMessage, with or without a chained cause.
 */
package com.renratro.android.bangles.common.exception;

public class NoDataNetworkException extends Exception {

	private static final long serialVersionUID = -3824268692408837314L;

	public NoDataNetworkException(final String message, final String displayMessage) {
		super(message);
		f_displayMessage = displayMessage;
	}
	
	public NoDataNetworkException(final String message, final String displayMessage, final Throwable t) {
		super(message, t);
		f_displayMessage = displayMessage;
	}

	private final String f_displayMessage;

	public String getDisplayMessage() {
		return f_displayMessage;
	}
}
