/*
 * Checked exception built only from a message and a chained cause.
 */
package com.renratro.android.bangles.common.exception;

public class QueueException extends Exception {
    private static final long serialVersionUID = -8341069608199519055L;

    public QueueException(String message, Throwable t) {
        super(message, t);
    }
}
