/*
 * Checked exception carrying a display message alongside the message given to Exception, exposed
 * by getDisplayMessage; one constructor also chains a cause.
 */
package com.renratro.android.bangles.common.exception;

public class ProvisioningException extends Exception {

	private static final long serialVersionUID = 4511673226926500526L;

	private final String f_displayMessage;

	public ProvisioningException(final String message,
			final String displayMessage) {
		super(message);
		f_displayMessage = displayMessage;
	}

	public ProvisioningException(final String message,
			final String displayMessage, final Throwable t) {
		super(message, t);
		f_displayMessage = displayMessage;
	}

	public String getDisplayMessage() {
		return f_displayMessage;
	}
}
