/*
 * Checked exception that keeps a message together with the cause of a failed data access.
 */
package com.renratro.android.exception;

public class DataAccessException extends Exception {

    private static final long serialVersionUID = -2460846631713802116L;

    public DataAccessException(String string, Throwable t) {
        super(string, t);
    }

}
