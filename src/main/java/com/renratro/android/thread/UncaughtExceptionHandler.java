package com.renratro.android.thread;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * A generic uncaught exception handler that simply logs an error and ends
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
  
  /** logger to log out exceptions */
  private Logger f_logger = LoggerFactory.getLogger(UncaughtExceptionHandler.class);

  @Override
  public void uncaughtException(final Thread t, final Throwable aThrowable) {
    // This only logs. The thread still ends, and nothing is rethrown, retried or restarted.
    f_logger.fatal("Thread[" + t + "] unexpectedly died", aThrowable);
  }

}
