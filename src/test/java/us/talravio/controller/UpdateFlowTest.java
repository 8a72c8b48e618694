/*
 * Runs the self-update path against the UpdateRun fixtures and the UpdateServer: checking for a
 * release, downloading and staging it, offering it on the main screen, and handing the staged APK
 * to the package installer through a FileProvider, plus the store-installed case.
 * UpdateRun.prepare and reset bracket each test, and the server is stopped once after the class.
 * The tests idle the main looper before reading button labels.
 */
package us.talravio.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowLooper;

import app.support.UpdateManager;
import updateserver.UpdateServer;
import us.talravio.android.InstallUpdateActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UpdateRun.ArchiveReader.class, UpdateRun.RealSigningInfo.class})
public class UpdateFlowTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        UpdateRun.prepare(app);
    }

    @After
    public void tearDown() throws Exception {
        UpdateRun.reset();
    }

    @AfterClass
    public static void stopServer() {
        UpdateServer.stop();
    }

    /** The update button downloads, verifies and stages the release, then opens the installer. */
    @Test
    public void updateButtonStagesReleaseAndOpensInstaller() throws Exception {
        // The check runs before the screen is built, so the screen built next already has a
        // release to offer.
        UpdateManager.checkForUpdates();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.updateButton.getVisibility());
        assertEquals("Download update 1.0.51", main.updateButton.getText().toString());

        main.updateButton.performClick();
        UpdateRun.awaitDownload();
        File updates = new File(app.getCacheDir(), "updates");
        // On failure, the assertion shows UpdateManager.statusMessage.
        assertEquals(UpdateManager.statusMessage, "approval_required", UpdateManager.state);
        // Only update.apk remains after staging; download.apk no longer exists.
        assertTrue(new File(updates, "update.apk").isFile());
        assertFalse(new File(updates, "download.apk").exists());
        SharedPreferences preferences = app.getSharedPreferences("controller", 0);
        // Staging records the pending update as 52, sets the resume flag and posts notification 9.
        assertEquals(52, preferences.getInt("pending_update", 0));
        assertTrue(preferences.getBoolean("resume_after_update", false));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9));

        // After two seconds of looper time the label turns to Install update, and its tap opens
        // InstallUpdateActivity rather than the installer.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Install update", main.updateButton.getText().toString());
        main.updateButton.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(InstallUpdateActivity.class.getName(), open.getComponent().getClassName());

        // With install permission granted, creating the screen opens the system installer for the
        // staged file, with read permission on its content URI.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        InstallUpdateActivity install = Robolectric.buildActivity(InstallUpdateActivity.class, open).create().get();
        Intent installer = shadowOf(install).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://us.talravio.controller.updates/updates/update.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The installer reads the staged APK through the provider.
        Robolectric.setupContentProvider(FileProvider.class, "us.talravio.controller.updates");
        try (InputStream staged = app.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(Files.readAllBytes(UpdateRun.APK.toPath()), staged.readAllBytes());
        }
    }

    /** The check's answer and the status before and after a download, as the code builds them. */
    @Test
    public void statusFollowsCheckAndDownload() throws Exception {
        JSONObject check = UpdateManager.checkForUpdates();
        assertEquals("1.0.50", check.getString("current"));
        assertEquals("1.0.51", check.getString("latest"));
        assertTrue(check.getBoolean("updateAvailable"));
        // approvalRequired is false at check time; after the download the status reports
        // approval_required as true.
        assertFalse(check.getBoolean("approvalRequired"));
        assertEquals("development", check.getString("distribution"));
        JSONObject before = UpdateManager.getUpdateStatus(app);
        assertEquals("idle", before.getString("state"));
        assertTrue(before.getBoolean("updateAvailable"));

        // Queues the download directly, without the screen.
        UpdateManager.queueDownload(app);
        UpdateRun.awaitDownload();
        JSONObject after = UpdateManager.getUpdateStatus(app);
        assertTrue(after.getBoolean("success"));
        assertFalse(after.getBoolean("updating"));
        assertEquals("approval_required", after.getString("state"));
        assertEquals("Approve installation on the Android device", after.getString("message"));
        assertTrue(after.getBoolean("approval_required"));
        assertEquals("", after.getString("error"));
    }

    /** A store build: Play status, and the button and installer open the store page. */
    @Test
    public void storeBuildOpensStorePage() throws Exception {
        // Setting the store as installer and running app.onCreate again turns playStoreBuild true.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        app.onCreate();
        assertTrue(UpdateManager.playStoreBuild);
        String store = "https://play.google.com/store/apps/details?id=us.talravio.controller";
        JSONObject status = UpdateManager.getUpdateStatus(app);
        assertEquals("play_managed", status.getString("state"));
        assertEquals("play", status.getString("distribution"));
        assertEquals(store, status.getString("storeUrl"));
        // For a store build, the check returns exactly the status JSON.
        assertEquals(status.toString(), UpdateManager.checkForUpdates().toString());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.updateButton.getVisibility());
        assertEquals("Updates in Google Play", main.updateButton.getText().toString());
        main.updateButton.performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(store, page.getDataString());
        // Tapping the button opened the store page without starting a download or changing the
        // state.
        assertFalse(UpdateManager.downloading.get());
        assertEquals("idle", UpdateManager.state);

        // Built with no intent, the install screen also sends the user to the store page and
        // finishes.
        InstallUpdateActivity install = Robolectric.buildActivity(InstallUpdateActivity.class).create().get();
        assertEquals(store, shadowOf(install).getNextStartedActivity().getDataString());
        assertTrue(install.isFinishing());
    }
}
