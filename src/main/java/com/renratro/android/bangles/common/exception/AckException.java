/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package com.renratro.android.bangles.common.exception;

public class AckException extends Exception {
	
	private static final long serialVersionUID = 8009577814765867777L;

	public AckException(){
		super();
	}
}
