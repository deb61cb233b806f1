/*
 * Plain checked exception with a message and an optional cause. Unlike SyncException, it carries
 * no error code, error message or operation.
 */
package com.renratro.android.sync.exception;

public class ContactHandlerException extends Exception {

	private static final long serialVersionUID = 4623200805230643847L;

	public ContactHandlerException(String message) {
        super (message);
    }

    public ContactHandlerException(String message, Throwable e) {
        super (message, e);
    }

}
