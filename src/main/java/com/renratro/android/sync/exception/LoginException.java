package com.renratro.android.sync.exception;

/**
 * A failed login or password change. The operation comes from the server's error; "1" means the
 * activation is gone and the app resets everything.
 */
public class LoginException extends Exception {

	private static final long serialVersionUID = -3526017744361934523L;

	private final String f_operation;

	public LoginException(String message) {
		super(message);
		f_operation = null;
	}

	public LoginException(String message, Throwable e) {
		super(message, e);
		f_operation = null;
	}

	public LoginException(String message, String operation) {
		super(message);
		f_operation = operation;
	}

	public String getOperation() {
		return this.f_operation;
	}

}
