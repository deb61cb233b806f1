/*
 * Checked exception whose only constructor takes a message and a cause.
 */
package com.renratro.android.bangles.common.exception;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = -3763266790330494856L;

	public ConfigurationException(final String message, final Throwable t) {
		super(message, t);
	}

}
