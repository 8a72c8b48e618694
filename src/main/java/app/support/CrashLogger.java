package app.support;

import app.io.IoUtils;
import logging.Logger;

public final class CrashLogger implements Thread.UncaughtExceptionHandler {
  public final Thread.UncaughtExceptionHandler delegate;

  public CrashLogger(Thread.UncaughtExceptionHandler d) { delegate = d; }

  @Override
  public final void uncaughtException(Thread thread, Throwable t) {
    Logger.instance.warn("Uncaught failure in " + thread.getName() + ": "
        + IoUtils.stackTraceOf(t));
    // After logging, the failure is passed on so the previous handler still runs.
    if (delegate != null) delegate.uncaughtException(thread, t);
  }
}
