package com.renratro.android.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil
{
    /**
     * The text printStackTrace would print, causes included.
     */
    public static String getStackTraceAsString(Throwable t)
    {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
