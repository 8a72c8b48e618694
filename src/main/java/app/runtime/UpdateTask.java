/*
 * Runs one of two background jobs chosen by kind. Kind 0 fetches the update manifest, downloads
 * the APK while hashing and size-checking it, verifies it, stages it as update.apk, saves
 * pending-update preferences and posts a notification that opens the install screen. Progress and
 * errors are published through UpdateManager's static updateState and updateError fields, and
 * downloadRunning is cleared when the job ends. Any other kind launches a support session through
 * SupportManager and clears its starting flag.
 */
package app.runtime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Objects;

import org.json.JSONObject;

import logging.Logger;
import us.talravio.android.InstallUpdateActivity;

public final class UpdateTask implements Runnable {
  /**
   * 0 selects the update download; every other value selects the support launch.
   */
  public final int kind;
  public final Context context;
  /**
   * For kind 0 this is the origin passed to the direct connection; otherwise it is the peer id.
   */
  public final String channelId;

  public UpdateTask(Context context, String channelId, int kind) {
    this.kind = kind;
    this.context = context;
    this.channelId = channelId;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
    Context context = this.context;
    String origin = channelId;
    File d = new File(context.getCacheDir(), "updates");
    d.mkdirs();
    // Scratch file only: the finally block deletes it, so after success only the renamed
    // update.apk remains.
    File apk = new File(d, "download.apk");
    try {
      JSONObject status = UpdateManager.fetchUpdateManifest();
      if (!status.getBoolean("updateAvailable")) {
        throw new IllegalStateException("No newer update is available");
      }
      UpdateManager.updateState = "downloading";
      UpdateManager.updateError = "Downloading and verifying the signed APK";
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      HttpURLConnection apkConnection;
      // On this path origin must be non-null, and the expected hash is handed to the connection as
      // well as checked afterward.
      if (UpdateManager.isEncoderTest()) {
        String apkUrl = status.getString("apk");
        if (origin == null) {
          throw new IllegalArgumentException("Required value was null.");
        }
        apkConnection = UpdateManager.openDirectUpdateConnection(
            apkUrl, origin, status.getString("sha256"));
      } else {
        apkConnection = UpdateManager.openHttpConnection(status.getString("apk"));
      }
      try {
        // getContentLengthLong returns -1 when the length is unknown, so such responses pass here
        // and are caught by the running total below.
        if (apkConnection.getContentLengthLong() > 157286400L) {
          throw new IllegalArgumentException("APK is too large");
        }
        long total = 0;
        try (InputStream in = apkConnection.getInputStream();
            FileOutputStream out = new FileOutputStream(apk)) {
          byte[] buffer = new byte[64 * 1024];
          int read;
          while ((read = in.read(buffer)) >= 0) {
            total += read;
            // 157286400 bytes is 150 MiB; the check runs before the write, so an over-limit chunk
            // never reaches the file.
            if (total > 157286400L) {
              throw new IllegalArgumentException("APK is too large");
            }
            // The digest sees exactly the bytes written, so the hash describes the file on disk.
            digest.update(buffer, 0, read);
            out.write(buffer, 0, read);
          }
        }
        if (total <= 0) {
          throw new IllegalStateException("Downloaded APK is empty");
        }
      } finally {
        // Runs even when a size check throws, so the connection is released on every path.
        apkConnection.disconnect();
      }
      String actual = UpdateManager.toHex(digest.digest());
      // String equals is case-sensitive, so the manifest hash must use the same letter case as
      // toHex.
      if (!actual.equals(status.getString("sha256"))) {
        throw new IllegalStateException("APK checksum mismatch");
      }
      // Runs before staging, so update.apk is only ever a file that passed both the hash and this
      // check.
      UpdateManager.verifyApk(context, apk, status.getInt("versionCode"));
      File pending = new File(d, "update.apk");
      // The old file is removed first instead of relying on renameTo to overwrite an existing
      // target.
      if (pending.exists() && !pending.delete()) {
        throw new IllegalStateException("Could not replace the previous download");
      }
      if (!apk.renameTo(pending)) {
        throw new IllegalStateException("Could not stage verified update");
      }
      // commit() is synchronous and reports success, so a failed write becomes an error instead of
      // being lost.
      if (!context
          .getSharedPreferences(UpdateManager.role, Context.MODE_PRIVATE)
          .edit()
          .putInt("pending_update", status.getInt("versionCode"))
          .putBoolean("resume_after_update", true)
          .commit()) {
        throw new IllegalStateException("Could not save update state");
      }
      UpdateManager.updateState = "approval_required";
      UpdateManager.updateError = "Open Panelcast on the Android device and tap Install update";
      // The request code and the notification id are both 9; FLAG_UPDATE_CURRENT refreshes an
      // existing intent with that code.
      PendingIntent action = PendingIntent.getActivity(context, 9,
          new Intent(context, InstallUpdateActivity.class),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      context.getSystemService(NotificationManager.class).notify(9,
          new Notification.Builder(context, UpdateManager.channel)
              .setSmallIcon(context.getApplicationInfo().icon)
              .setContentTitle("Panelcast update ready")
              .setContentText(UpdateManager.updateError)
              .setContentIntent(action).setAutoCancel(true).build());
    } catch (Exception e) {
      UpdateManager.updateState = "error";
      // Falls back to toString() when an exception carries no message, so updateError is never
      // null here.
      UpdateManager.updateError = e.getMessage() != null ? e.getMessage() : e.toString();
      Logger.instance.warn("Update failed: " + UpdateManager.updateError);
    } finally {
      // After a successful rename download.apk no longer exists, so this only deletes leftovers of
      // failed attempts.
      if (apk.exists() && !apk.delete()) {
        Logger.instance.warn("Could not remove incomplete APK download");
      }
      // Cleared on every exit path, success or failure.
      UpdateManager.downloadRunning.set(false);
    }
        break;
      }
      default: {
    Context context = this.context;
    String peerId = channelId;
    try {
      // Any exception is stored with saveError, and starting is reset in the finally block
      // whatever the outcome.
      SupportManager.instance.launch(Objects.requireNonNull(context), peerId);
    } catch (Exception e) {
      SupportManager.saveError(Objects.requireNonNull(context), e);
    } finally {
      SupportManager.starting = false;
    }
      }
    }
  }
}
