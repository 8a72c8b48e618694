/*
 * Runs one of three support-tunnel jobs chosen by mode, coordinating through SupportManager's
 * static process, starting and disconnecting fields. Mode 1 clears disconnecting once its stop
 * completes, and mode 2 reads disconnecting to suppress failure reports for exits that a stop
 * caused. Failures are reported through SupportManager.recordFailure.
 */
package app.support;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.io.IoUtils;
import logging.Logger;
import reader.ReaderLines;

/**
 * Mode 0 starts the support tunnel, mode 1 stops it and resets its state, and mode 2 drains the
 * started process's output and reports abnormal exits.
 */
public final class SupportTunnelTask implements Runnable {
  public final int mode;
  public final Context context;
  /**
   * Holds the support code for mode 0, a Context for mode 1 and the Process for mode 2; run casts
   * it by mode, so mode must match the constructor used.
   */
  public final Object target;

  /**
   * This constructor always selects mode 2, the output drain.
   */
  public SupportTunnelTask(Process process, Context context) {
    mode = 2;
    this.target = process;
    this.context = context;
  }

  public SupportTunnelTask(Context context, Context target, int mode) {
    this.mode = mode;
    this.context = context;
    this.target = target;
  }

  public SupportTunnelTask(Context context, String supportCode, int mode) {
    this.mode = mode;
    this.context = context;
    this.target = supportCode;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
    String supportCode = (String) target;
    try {
      SupportManager.instance.startTunnel(Objects.requireNonNull(context), supportCode);
    } catch (Exception e) {
      SupportManager.recordFailure(Objects.requireNonNull(context), e);
    } finally {
      SupportManager.starting = false;
    }
        break;
      }
      case 1: {
    Context target = (Context) this.target;
	    try {
	      Process active = SupportManager.process;
	      if (active != null) {
	        // The stop-request file is written first, giving the process 20 seconds to exit by
	        // itself before it is killed.
	        IoUtils.writeText(new File(context.getFilesDir(), "support-tunnel/stop-request"), "");
	        if (!active.waitFor(20, TimeUnit.SECONDS)) {
	          active.destroyForcibly();
	          if (!active.waitFor(3, TimeUnit.SECONDS)) {
	            // Throwing here leaves SupportManager.process set and skips the preference, status
	            // and notification cleanup.
	            throw new IllegalStateException("Support tunnel process did not stop");
	          }
	        }
	        // Cleared only after the process is confirmed to have exited.
	        SupportManager.process = null;
	      }
	      // Preferences and the notification go through target, while files are resolved under
	      // context.
	      target
	          .getSharedPreferences("support", Context.MODE_PRIVATE)
	          .edit()
	          .remove("error")
	          .apply();
	      File status = new File(context.getFilesDir(), "support-tunnel/status.json");
	      File parent = status.getParentFile();
	      // The status file is written only when the tunnel directory already exists.
	      if (parent != null && parent.isDirectory()) {
	        IoUtils.writeText(status,
	          new JSONObject()
	              .put("state", "disconnected")
	              .put("connected", false)
	              .toString());
	      }
	      target
	          .getSystemService(NotificationManager.class)
	          .cancel(12);
	    } catch (Exception e) {
	      SupportManager.recordFailure(Objects.requireNonNull(context), e);
	    } finally {
	      // Reset on every exit path, including a failed stop.
	      SupportManager.disconnecting = false;
	    }
        break;
      }
      default: {
    Process started = (Process) target;
    try {
      try (BufferedReader reader =
          new BufferedReader(
              new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8), 8192)) {
        // The loop ends only when the process closes its output, logging each line at INFO level.
        for (Iterator<String> iterator = new ReaderLines(reader).iterator(); iterator.hasNext(); ) {
          String line = iterator.next();
          Logger.instance.log(Log.INFO, "support: " + line);
        }
      }
      // Waiting after the output is drained means the exit code is read only once no more output
      // can arrive.
      int code = started.waitFor();
      // Example: exit code 1 while a disconnect is in progress is ignored; the same code otherwise
      // produces a warning.
      if (code != 0 && !SupportManager.disconnecting) {
        Logger.instance.warn("Support tunnel exited with code " + code);
        // Skips recording when the status already reports an error, so an earlier failure is not
        // overwritten.
        if (!Objects.equals(
            SupportManager.instance.getStatus(context).optString("state"), "error")) {
          SupportManager.recordFailure(
              context,
              new IllegalStateException(
                  "Support tunnel stopped unexpectedly (exit " + code + ")"));
        }
      }
    } catch (IOException e) {
      // Read errors during a disconnect are ignored; otherwise they are recorded and the process
      // is destroyed.
      if (!SupportManager.disconnecting) {
        SupportManager.recordFailure(context, e);
        started.destroy();
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag, then records and destroys regardless of disconnecting.
      Thread.currentThread().interrupt();
      SupportManager.recordFailure(context, e);
      started.destroy();
    }
        break;
      }
    }
  }
}
