package com.renratro.android.logging.microlog;

import android.content.Context;

import com.renratro.android.logging.microlog.appender.FileAppender;
import com.renratro.android.logging.microlog.appender.RollingFileAppender;

import net.sf.microlog.core.Appender;
import net.sf.microproperties.Properties;

/**
 * microlog's configurator, which also hands the Context to the app's file appenders before they
 * are added, since they open their files through it.
 */
public class PropertyConfigurator extends net.sf.microlog.core.PropertyConfigurator {
    private Context f_context;

    public void configure(Properties properties, Context context) {
        f_context = context;
        configure(properties);
    }

    @Override
    protected void setAppenderSpecificProperties(String appenderName, Properties properties, Appender appender) {
        super.setAppenderSpecificProperties(appenderName, properties, appender);
        if (appender instanceof FileAppender) {
            ((FileAppender) appender).setContext(f_context);
        } else if (appender instanceof RollingFileAppender) {
            ((RollingFileAppender) appender).setContext(f_context);
        }
    }
}
