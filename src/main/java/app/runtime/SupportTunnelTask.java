package app.runtime;

import android.app.NotificationManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import logging.Logger;

/**
 * Mode 0 stops the support tunnel and resets its state; mode 1 drains the started process's output
 * and reports abnormal exits.
 */
public final class SupportTunnelTask implements Runnable {
  public final int mode;
  public final Context context;
  public final Object target;

  public SupportTunnelTask(Process process, Context context) {
    mode = 1;
    this.target = process;
    this.context = context;
  }

  public SupportTunnelTask(Context context, Context target) {
    mode = 0;
    this.context = context;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
    Context appContext = this.context;
    Context target = (Context) this.target;
	    try {
	      Process active = SupportManager.supportProcess;
	      if (active != null) {
	        // Writes the stop-request file and waits up to 20 s for a clean exit, then forces the
	        // stop and allows 3 s more.
	        c.a_2.z(new File(appContext.getFilesDir(), "support-tunnel/stop-request"), "");
	        if (!active.waitFor(20, TimeUnit.SECONDS)) {
	          active.destroyForcibly();
	          if (!active.waitFor(3, TimeUnit.SECONDS)) {
	            throw new IllegalStateException("Support tunnel process did not stop");
	          }
	        }
	        // Cleared only after the process has exited; on a timeout the reference is kept.
	        SupportManager.supportProcess = null;
	      }
	      target
	          .getSharedPreferences("support", Context.MODE_PRIVATE)
	          .edit()
	          .remove("error")
	          .apply();
	      File status = new File(appContext.getFilesDir(), "support-tunnel/status.json");
	      File parent = status.getParentFile();
	      // The status is rewritten only if the tunnel directory already exists.
	      if (parent != null && parent.isDirectory()) {
	        c.a_2.z(status,
	          new JSONObject()
	              .put("state", "disconnected")
	              .put("connected", false)
	              .toString());
	      }
	      target
	          .getSystemService(NotificationManager.class)
	          .cancel(12);
	    } catch (Exception e) {
	      SupportManager.saveError(Objects.requireNonNull(appContext), e);
	    } finally {
	      SupportManager.stopping = false;
	    }
        break;
      }
      default: {
    Process started = (Process) target;
    Context context = this.context;
    try {
      try (BufferedReader reader =
          new BufferedReader(
              new InputStreamReader(started.getInputStream(), x.a_2.a), 8192)) {
        // Reads until end of stream, which keeps the pipe drained and ends when the process closes
        // its output.
        for (Iterator iterator = c.a_2.l(reader).iterator(); iterator.hasNext(); ) {
          String line = (String) iterator.next();
          Logger.instance.log(4, "support: " + line);
        }
      }
      int code = started.waitFor();
      // A non-zero exit during a requested stop is expected and not reported.
      if (code != 0 && !SupportManager.stopping) {
        Logger.instance.warn("Support tunnel exited with code " + code);
        // An error that is already saved is kept and not overwritten by this generic one.
        if (!Objects.equals(
            SupportManager.instance.status(context).optString("state"), "error")) {
          SupportManager.saveError(
              context,
              new IllegalStateException(
                  "Support tunnel stopped unexpectedly (exit " + code + ")"));
        }
      }
    } catch (IOException e) {
      if (!SupportManager.stopping) {
        SupportManager.saveError(context, e);
        started.destroy();
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag before recording the error.
      Thread.currentThread().interrupt();
      SupportManager.saveError(context, e);
      started.destroy();
    }
        break;
      }
    }
  }
}
