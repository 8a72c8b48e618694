package app.runtime;

import logging.Logger;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
  public final Thread.UncaughtExceptionHandler delegate;

  public CrashReporter(Thread.UncaughtExceptionHandler d) { delegate = d; }

  @Override
  public final void uncaughtException(Thread thread, Throwable t) {
    Logger.instance.warn("Uncaught failure in " + thread.getName() + ": "
        + c.a_2.x(t));
    // After logging, the failure is passed on so the previous handler still runs.
    if (delegate != null) delegate.uncaughtException(thread, t);
  }
}
