/*
 * Checked exception that BaseModule.checkForErrorMessage throws when a response body cannot be
 * read or parsed as XML.
 */
package com.renratro.android.sync.exception;

public class ErrorMessageException extends Exception {

	private static final long serialVersionUID = 4623200805230643847L;

	public ErrorMessageException(String message)
	{
		super(message);
	}
	
	public ErrorMessageException(String message, Throwable e)
	{
		super(message, e);
	}
}
