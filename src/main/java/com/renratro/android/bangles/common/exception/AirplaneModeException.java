/*
 * Checked exception that keeps a technical message, passed to Exception, apart from a user-facing
 * display message returned by getDisplayMessage; a cause can optionally be chained.
 */
package com.renratro.android.bangles.common.exception;

public class AirplaneModeException extends Exception{
	
	private static final long serialVersionUID = 4511673226926500526L;

	public AirplaneModeException(final String message, final String displayMessage){
		super(message);
		f_displayMessage = displayMessage;
	}
	
	public AirplaneModeException(final String message,
			final String displayMessage, final Throwable t) {
		super(message, t);
		f_displayMessage = displayMessage;
	}

	private final String f_displayMessage;
	
	public String getDisplayMessage(){
		return f_displayMessage;
	}
}
