/*
 * Robolectric tests that check the update flow's rules against a local HTTPS server holding a
 * release manifest and APK. Before each test, UpdateRun.prepare publishes the release and gives
 * the installed package the release's signer. After each test, tearDown waits out any download and
 * resets UpdateManager's static state. The server itself is stopped once, after all tests. Each
 * test serves an altered manifest or APK bytes, or changes preferences or staged files, then
 * checks the refusal message, the status JSON, leftover files, toasts or started activities.
 */
package us.talravio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.support.UpdateManager;
import updateserver.UpdateServer;
import us.talravio.android.InstallUpdateActivity;

/**
 * Per UpdateRun's own notes, these shadows let the package manager read and verify the signed
 * APK's signer under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UpdateRun.ArchiveReader.class, UpdateRun.RealSigningInfo.class})
public class UpdateRulesTest {
    private Application app;
    // The served APK file, which tests overwrite directly so the manifest keeps the original
    // digest.
    private File served;
    // Cache folder where download.apk and update.apk must be absent after a failure, or staged for
    // approval.
    private File updates;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        served = UpdateRun.prepare(app);
        updates = new File(app.getCacheDir(), "updates");
    }

    @After
    public void tearDown() throws Exception {
        // Waiting first keeps a still-running download from setting state after the fields are
        // cleared.
        UpdateRun.reset();
    }

    @AfterClass
    public static void stopServer() {
        // The server is static and start() returns early when it is already running, so every test
        // shares one port-443 listener until here.
        UpdateServer.stop();
    }

    /** Serves the release manifest with one field changed and returns the check's refusal, if any. */
    private String check(JSONObject release, String field, Object value) throws Exception {
        // Re-parsing a copy leaves the caller's release object unchanged, so each call alters
        // exactly one field.
        UpdateServer.writeManifest(new JSONObject(release.toString()).put(field, value).toString());
        try {
            UpdateManager.checkForUpdates();
            return "accepted";
        } catch (IllegalArgumentException refused) {
            // Only IllegalArgumentException counts as a refusal; any other exception fails the
            // test.
            return refused.getMessage();
        }
    }

    /** A manifest breaking a rule is refused with the rule's message. */
    @Test
    public void manifestRulesRefuseBadUpdates() throws Exception {
        JSONObject release = new JSONObject(UpdateServer.manifest());
        String sha = release.getString("sha256");
        // Same path publish gives the served APK, so only the altered part of each URL differs.
        String path = "/android-controller/talravio-controller-" + sha + ".apk";
        assertEquals("Wrong update application ID", check(release, "applicationId", "us.talravio.encoder"));
        assertEquals("Invalid update version", check(release, "versionCode", 0));
        // Upper-case hex and a 63-character digest are both refused, so the digest must be 64
        // lower-case hex characters.
        assertEquals("Invalid update checksum", check(release, "sha256", sha.toUpperCase()));
        assertEquals("Invalid update checksum", check(release, "sha256", sha.substring(1)));
        // Each URL breaks one part: scheme, host, port 8443, user info, query, fragment, or the
        // folder and file name.
        for (String url : new String[] {"http://updates.example" + path, "https://other.example" + path,
                "https://updates.example:8443" + path, "https://user@updates.example" + path,
                "https://updates.example" + path + "?v=52", "https://updates.example" + path + "#v",
                "https://updates.example/android-encoder/talravio-encoder-" + sha + ".apk"}) {
            assertEquals(url, "Invalid update URL", check(release, "apk", url));
        }
        // An explicit :443 is accepted, so the default HTTPS port counts as no port.
        assertEquals("accepted", check(release, "apk", "https://updates.example:443" + path));
        // Notes of 32 × 1024 = 32768 characters alone push the manifest past the size limit.
        assertEquals("Update manifest is too large", check(release, "notes", "x".repeat(32 * 1024)));
    }

    /** Each failed download ends in error with its message, no partial file and the flag cleared. */
    @Test
    public void failedDownloadsLeaveNothingBehind() throws Exception {
        byte[] release = Files.readAllBytes(UpdateRun.APK.toPath());
        byte[] tampered = release.clone();
        // Flipping one bit of the middle byte changes the SHA-256 while the manifest still names
        // the old digest.
        tampered[tampered.length / 2] ^= 1;
        Files.write(served.toPath(), tampered);
        assertDownloadFails("APK checksum mismatch");

        Files.write(served.toPath(), release);
        // Correct bytes again, but the manifest claims 53 while the APK is 52.
        UpdateServer.writeManifest(new JSONObject(UpdateServer.manifest()).put("versionCode", 53).toString());
        assertDownloadFails("Unexpected APK version");

        UpdateServer.publish(UpdateRun.APK, 52, "1.0.51");
        // Certificate bytes {1, 2, 3} replace the installed signer, so the release's signer no
        // longer matches.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
            new SigningInfo(3, List.of(new Signature(new byte[] {1, 2, 3})), null, null);
        assertDownloadFails("APK signing certificate mismatch");

        // Version 51 is refused as not newer than the installed app.
        UpdateServer.publish(UpdateRun.APK, 51, "1.0.50");
        assertDownloadFails("No newer update is available");
    }

    // Queues a download, waits for the downloading flag to clear, then checks the error state, the
    // message, success false, and that neither file remains.
    private void assertDownloadFails(String message) throws Exception {
        UpdateManager.queueDownload(app);
        UpdateRun.awaitDownload();
        JSONObject status = UpdateManager.getUpdateStatus(app);
        assertEquals("error", status.getString("state"));
        assertEquals(message, status.getString("error"));
        assertFalse(status.getBoolean("success"));
        assertFalse(new File(updates, "download.apk").exists());
        assertFalse(new File(updates, "update.apk").exists());
    }

    /** While a queued download holds the flag, another is refused, on the button with a toast. */
    @Test
    public void secondDownloadIsRefusedWhileOneRuns() throws Exception {
        // Checking first records a newer version, so the button is shown and enabled.
        UpdateManager.checkForUpdates();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.updateButton.isShown() && main.updateButton.isEnabled());
        // A download queued elsewhere (the controller's request) waits behind a held executor.
        CountDownLatch release = new CountDownLatch(1);
        // Until the latch opens, this task holds the executor, so the flag set by the next
        // queueDownload stays held while both refusals are checked.
        UpdateManager.INSTANCE.getExecutor().execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        UpdateManager.queueDownload(app);
        try {
            // The refusal is synchronous: queueDownload throws instead of queuing.
            UpdateManager.queueDownload(app);
            fail("second download queued");
        } catch (IllegalStateException refused) {
            assertEquals("An update download is already running", refused.getMessage());
        }
        // The button reports the same refusal as a toast instead of an exception.
        main.updateButton.performClick();
        assertEquals("An update download is already running", ShadowToast.getTextOfLatestToast());
        release.countDown();
        UpdateRun.awaitDownload();
        // The first download still completes normally once released.
        assertEquals("approval_required", UpdateManager.state);
    }

    /** Approval is pending only with both the staged APK and a pending version newer than the installed. */
    @Test
    public void approvalPendingNeedsStagedFileAndNewerVersion() throws Exception {
        SharedPreferences preferences = app.getSharedPreferences("controller", 0);
        preferences.edit().putInt("pending_update", 52).commit();
        // A pending 52 without a staged update.apk is not enough.
        assertFalse(approvalRequired());
        updates.mkdirs();
        Files.copy(UpdateRun.APK.toPath(), new File(updates, "update.apk").toPath());
        assertTrue(approvalRequired());
        // 51 is not newer than the installed version, so approval is no longer pending.
        preferences.edit().putInt("pending_update", 51).commit();
        assertFalse(approvalRequired());
        preferences.edit().remove("pending_update").commit();
        assertFalse(approvalRequired());
    }

    private boolean approvalRequired() throws Exception {
        return UpdateManager.getUpdateStatus(app).getBoolean("approval_required");
    }

    /** Without install permission the unknown-sources settings open; a tampered staged APK is not opened. */
    @Test
    public void installerNeedsPermissionAndIntactApk() throws Exception {
        // A successful download stages update.apk for the installer activity.
        UpdateManager.queueDownload(app);
        UpdateRun.awaitDownload();
        // Robolectric grants no install permission by default, so create() sends the user to
        // settings and finishes.
        InstallUpdateActivity first = Robolectric.buildActivity(InstallUpdateActivity.class).create().get();
        Intent settings = shadowOf(first).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:us.talravio.controller", settings.getDataString());
        assertTrue(first.isFinishing());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        try (RandomAccessFile staged = new RandomAccessFile(new File(updates, "update.apk"), "rw")) {
            // read() advances the file pointer, so the second seek returns to the same byte before
            // writing it flipped.
            staged.seek(staged.length() / 2);
            int b = staged.read();
            staged.seek(staged.length() / 2);
            staged.write(b ^ 1);
        }
        InstallUpdateActivity second = Robolectric.buildActivity(InstallUpdateActivity.class).create().get();
        // The tampered APK fails parsing, so no installer intent starts and the toast carries the
        // reason.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertEquals("Update not opened: Invalid Android package", ShadowToast.getTextOfLatestToast());
        assertTrue(second.isFinishing());
    }
}
