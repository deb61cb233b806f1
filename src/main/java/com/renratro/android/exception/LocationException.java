package com.renratro.android.exception;

/**
 * Checked exception for a failed read or write of the location history.
 */
public class LocationException extends Exception {

    private static final long serialVersionUID = 5512896412709203374L;

    public LocationException(String string) {
        super(string);
    }

    public LocationException(String string, Throwable t) {
        super(string, t);
    }

}
