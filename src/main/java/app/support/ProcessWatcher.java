/*
 * Polls a process every two seconds while it is alive, writing interface state to the file after
 * each wait; an exception records the failure and destroys the process.
 */
package app.support;

import android.content.Context;

import java.io.File;

public final class ProcessWatcher implements Runnable {
  public final Process process;
  public final File file;
  public final Context context;

  public ProcessWatcher(Process process, File file, Context context) {
    this.process = process;
    this.file = file;
    this.context = context;
  }

  @Override
  public final void run() {
    try {
      while (process.isAlive()) {
        Thread.sleep(2000);
        // The re-check skips the write when the process exited during the sleep.
        if (process.isAlive()) SupportManager.writeInterfaceState(file);
      }
    } catch (Exception e) {
      SupportManager.recordFailure(context, e);
      process.destroy();
    }
  }
}
