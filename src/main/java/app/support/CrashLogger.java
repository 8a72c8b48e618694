/*
 * Logs each uncaught exception as a warning with its thread name and stack trace, then forwards it
 * to the previous handler when one was supplied.
 */
package app.support;

import app.io.IoUtils;
import logging.Logger;

public final class CrashLogger implements Thread.UncaughtExceptionHandler {
  public final Thread.UncaughtExceptionHandler delegate;

  public CrashLogger(Thread.UncaughtExceptionHandler delegate) { this.delegate = delegate; }

  @Override
  public final void uncaughtException(Thread thread, Throwable thrown) {
    Logger.instance.warn("Uncaught failure in " + thread.getName() + ": "
        + IoUtils.stackTraceOf(thrown));
    // With a null delegate the failure is only logged.
    if (delegate != null) delegate.uncaughtException(thread, thrown);
  }
}
