/*
 * Runs a staged, delayed update check in which each step builds the next UpdateWorker. Step 0
 * posts step 1 to the main looper. Step 1 moves step 2 onto a background thread, and step 2 hands
 * control to Platform.schedule. Any other step value downloads, verifies and stages an APK, then
 * asks the user to install it. Progress is reported through UpdateManager's static state,
 * statusMessage and downloading fields.
 */
package app.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.support.UpdateManager;
import logging.Logger;
import us.talravio.android.InstallUpdateActivity;

public final class UpdateWorker implements Runnable {

    public final int step;
    public final Context context;

    public UpdateWorker(final Context context, final int step) {
        this.step = step;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0: {
                final var handler = HandlerFactory.create(Looper.getMainLooper());
                // nextInt(1000) yields 0 to 999, so step 1 runs 5000 to 5999 ms later.
                final var delay = new Random().nextInt(1000) + 5000;
                handler.postDelayed(new UpdateWorker(context, 1), delay);
                break;
            }
            case 1: {
                // With zero core threads and zero keep-alive, the single worker thread ends once
                // the queue is empty.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()).execute(new UpdateWorker(context, 2));
                break;
            }
            case 2: {
                Platform.schedule(context, new ResultCallback(), Platform.defaultFlags, false);
                break;
            }
            default: {
                // Any failure below, including "no update available", goes to the catch and sets
                // state to "error" with the exception's message.
                final var updates = new File(context.getCacheDir(), "updates");
                //noinspection ResultOfMethodCallIgnored
                updates.mkdirs();
                final var apk = new File(updates, "download.apk");
                try {
                    final var manifest = UpdateManager.checkForUpdates();
                    if (!manifest.getBoolean("updateAvailable")) {
                        throw new IllegalStateException("No newer update is available");
                    }

                    UpdateManager.state = "downloading";
                    UpdateManager.statusMessage = "Downloading and verifying the signed APK";
                    final var digest = MessageDigest.getInstance("SHA-256");
                    final var connection = UpdateManager.openConnection(manifest.getString("apk"));
                    try {
                        final var lengthHeader = connection.getContentLengthLong();
                        // 157286400 is 150 × 1024 × 1024 bytes. A length of -1 (unknown) passes
                        // this check, so the running count in the loop enforces the same limit.
                        if (lengthHeader > 157286400L) {
                            throw new IllegalArgumentException("APK is too large");
                        }
                        long downloaded = 0L;
                        try (final InputStream input = connection.getInputStream()) {
                            try (final var output = new FileOutputStream(apk)) {
                                final var buffer = new byte[0x10000];
                                int count;
                                // The digest and the file receive the same bytes, so the hash
                                // covers exactly what was written.
                                while ((count = input.read(buffer)) != -1) {
                                    downloaded += count;
                                    if (downloaded > 157286400L) {
                                        throw new IllegalArgumentException("APK is too large");
                                    }
                                    digest.update(buffer, 0, count);
                                    output.write(buffer, 0, count);
                                }
                            }
                        }
                        if (downloaded <= 0L) throw new IllegalStateException("Downloaded APK is empty");
                    } finally {
                        // Runs even when the size limit throws partway through the stream.
                        connection.disconnect();
                    }
                    // Compared with case-sensitive String.equals, so the manifest value must match
                    // toHex's output exactly.
                    if (!UpdateManager.toHex(digest.digest()).equals(manifest.getString("sha256"))) {
                        throw new IllegalStateException("APK checksum mismatch");
                    }
                    // Called only after the checksum matches and before the file is staged, with
                    // the manifest's versionCode.
                    UpdateManager.verifyApkPackage(context, apk, manifest.getInt("versionCode"));
                    final var staged = new File(updates, "update.apk");
                    // The old update.apk is removed first. A failed delete or rename aborts
                    // through the catch and leaves download.apk for the finally block to remove.
                    if (staged.exists() && !staged.delete())
                        throw new IllegalStateException("Could not replace the previous download");
                    if (!apk.renameTo(staged))
                        throw new IllegalStateException("Could not stage verified update");

                    final var preferences = context.getSharedPreferences(UpdateManager.role, Context.MODE_PRIVATE);

                    // commit writes synchronously and reports success, so the pending version and
                    // resume flag are saved before the notification appears.
                    if (!preferences.edit().putInt("pending_update", manifest.getInt("versionCode")).putBoolean("resume_after_update", true).commit())
                        throw new IllegalStateException("Could not save update state");
                    UpdateManager.state = "approval_required";
                    UpdateManager.statusMessage = "Open Signboard on the Android device and tap Install update";
                    // FLAG_UPDATE_CURRENT reuses an existing intent with request code 9. Because
                    // notification id 9 is fixed, a later notify replaces the earlier one.
                    final var openInstall = PendingIntent.getActivity(context, 9, new Intent(context, InstallUpdateActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    final var notificationManager = context.getSystemService(NotificationManager.class);
                    notificationManager.notify(9, new Notification.Builder(context, UpdateManager.channel).setSmallIcon(context.getApplicationInfo().icon).setContentTitle("Signboard update ready").setContentText(UpdateManager.statusMessage).setContentIntent(openInstall).setAutoCancel(true).build());
                } catch (final Exception failure) {
                    UpdateManager.state = "error";
                    final var message = failure.getMessage();
                    UpdateManager.statusMessage = message == null ? failure.toString() : message;
                    Logger.instance.log("Update failed: " + UpdateManager.statusMessage);
                } finally {
                    // After success, download.apk has already been renamed, so this deletes only a
                    // partial or rejected download. The downloading flag is reset on success and
                    // on failure.
                    if (apk.exists() && !apk.delete()) Logger.instance.log("Could not remove incomplete APK download");
                    UpdateManager.downloading.set(false);
                }
            }
        }
    }

    /**
     * Always starts the chain at step 0.
     */
    public UpdateWorker(final ProfileInstallerInitializer initializer, final Context context) {
        this.step = 0;
        this.context = context;
    }

}
