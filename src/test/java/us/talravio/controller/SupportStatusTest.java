/*
 * Tests SupportManager's connect checks, status precedence, support ID and failure recording by
 * writing its static fields, its support preferences and the tunnel's status.json directly. drain
 * and resetSupport are shared with SupportSessionTest and run before and after each test here, so
 * every test starts with no process and all flags false.
 */
package us.talravio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.support.SupportManager;
import app.support.SupportTunnelTask;

@RunWith(RobolectricTestRunner.class)
public class SupportStatusTest {
    private static final String CODE = "0123456789ABCDEF";
    private static final String GENERIC = "Remote support could not connect. End this session and try again. Share diagnostics with your support agent if the problem continues.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SupportManager support = SupportManager.instance;
    private final SharedPreferences preferences = app.getSharedPreferences("support", Context.MODE_PRIVATE);

    /** Waits for the queued connect and disconnect tasks to finish. */
    static void drain() throws Exception {
        // The returned future completes only once the executor has run this empty task; get waits
        // at most 30 seconds and throws TimeoutException after that.
        SupportManager.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    static void resetSupport() throws Exception {
        // Draining first lets a pending task finish before its process and flags are cleared;
        // after the forced kill, the wait for the process to exit lasts up to 5 seconds.
        drain();
        Process running = SupportManager.process;
        if (running != null) {
            running.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
        }
        SupportManager.process = null;
        SupportManager.starting = false;
        SupportManager.disconnecting = false;
    }

    @Before
    @After
    public void reset() throws Exception {
        resetSupport();
    }

    @Test
    public void connectRefusesBadCodesAndASecondSession() throws Exception {
        // Null, lowercase and fifteen characters each fail the code check, and none of them leaves
        // starting set.
        for (String code : new String[] {null, "0123456789abcdef", "0123456789ABCDE"}) {
            assertEquals("Enter the support code from your agent", assertThrows(IllegalArgumentException.class,
                () -> support.controlSession(app, "connect", code)).getMessage());
        }
        assertFalse(SupportManager.starting);

        // A session counts as busy while starting is true or while a process is set; a live sleep
        // process covers the second case and is killed by the reset.
        SupportManager.starting = true;
        assertEquals("A support session is already starting or running", assertThrows(IllegalStateException.class,
            () -> support.controlSession(app, "connect", CODE)).getMessage());
        SupportManager.starting = false;
        SupportManager.process = new ProcessBuilder("sleep", "30").start();
        assertThrows(IllegalStateException.class, () -> support.controlSession(app, "connect", CODE));
        assertFalse(SupportManager.starting);
    }

    @Test
    public void statusFollowsPrecedence() throws Exception {
        File folder = new File(app.getFilesDir(), "support-tunnel");
        folder.mkdirs();
        File file = new File(folder, "status.json");
        // healthUpdatedAt is in epoch seconds, so now - 30 below is thirty seconds old.
        long now = System.currentTimeMillis() / 1000;
        JSONObject online = new JSONObject().put("state", "online").put("supportId", "vistacast-a1b2c3")
            .put("connected", true).put("enrollmentVerified", true).put("backendState", "Running")
            .put("healthUpdatedAt", now).put("routeCount", 2);
        Files.writeString(file.toPath(), online.toString());

        // Not running: the tunnel's own state is ignored unless it is an error.
        assertState("disconnected", "Support is off. Connect Support requests a temporary secure connection. No additional app or account is required.");
        // While disconnected, the support ID is empty rather than the one in the file.
        assertEquals("", support.getStatus(app).getString("supportId"));

        // With a live process, the file's state, connected flag, support ID and route count come
        // through.
        SupportManager.process = new ProcessBuilder("sleep", "30").start();
        JSONObject status = assertState("online", "Connected to Vistacast support. Your agent can access app management, diagnostics and known LAN devices. End Session closes this connection.");
        assertTrue(status.getBoolean("connected"));
        assertEquals("vistacast-a1b2c3", status.getString("supportId"));
        assertEquals(2, status.getInt("routeCount"));

        // A health time thirty seconds old turns online into reconnecting, with connected false
        // and pending true.
        Files.writeString(file.toPath(), online.put("healthUpdatedAt", now - 30).toString());
        status = assertState("reconnecting", "The support tunnel is not currently verified online. Waiting for a fresh healthy connection.");
        assertFalse(status.getBoolean("connected"));
        assertTrue(status.getBoolean("pending"));

        // Each step stacks on the last: a stored error beats the running online file, starting
        // beats the error, and disconnecting beats starting.
        preferences.edit().putString("error", "Support tunnel stopped unexpectedly (exit 1)").commit();
        assertState("error", GENERIC);
        SupportManager.starting = true;
        assertState("starting", "Connecting Vistacast's built-in support tunnel. It is not connected yet.");
        SupportManager.disconnecting = true;
        assertState("disconnecting", "Closing the built-in support tunnel and removing its temporary support node.");

        // A leftover error file from a tunnel that has exited, with the broker's texts.
        resetSupport();
        preferences.edit().remove("error").commit();
        Files.writeString(file.toPath(), "{\"state\":\"error\",\"error\":\"Invalid or expired support code\"}");
        assertState("error", "The support code is invalid, expired or already used. Ask your agent for a new code.");
        Files.writeString(file.toPath(), "{\"state\":\"error\",\"error\":\"Too many support code attempts\"}");
        assertState("error", "Too many support code attempts. Wait 15 minutes and ask your agent for a new code.");
    }

    @Test
    public void supportIdComesFromTheInstallationOnce() throws Exception {
        File installation = new File(app.getFilesDir(), "installation.json");
        Files.writeString(installation.toPath(), "{\"deviceId\":\"3f1c77aa-19be-4c2d-a1b2c3d4e5f6\"}");
        assertEquals("vistacast-d4e5f6", support.getSupportId(app));
        Files.writeString(installation.toPath(), "{\"deviceId\":\"0000-ffffff\"}");
        assertEquals("vistacast-d4e5f6", support.getSupportId(app));

        // With the saved ID cleared and no installation file, a random six-character suffix of hex
        // digits and hyphens is made and then reused.
        preferences.edit().clear().commit();
        installation.delete();
        String random = support.getSupportId(app);
        assertTrue(random, random.matches("vistacast-[0-9a-f-]{6}"));
        assertEquals(random, support.getSupportId(app));
    }

    @Test
    public void tunnelFailuresAreRecorded() throws Exception {
        // run is called on this thread, so it waits out the process and records its exit code 3 in
        // the support preferences.
        Process failed = new ProcessBuilder("sh", "-c", "echo tunnel failed; exit 3").redirectErrorStream(true).start();
        new SupportTunnelTask(failed, app).run();
        assertEquals("Support tunnel stopped unexpectedly (exit 3)", preferences.getString("error", null));
        assertEquals("error", support.getStatus(app).getString("state"));

        // An empty folder as the native library directory leaves connect without its transport:
        // the queued task records the missing transport, installed turns false, and starting and
        // process are cleared.
        File empty = Files.createTempDirectory("no-native").toFile();
        app.getApplicationInfo().nativeLibraryDir = empty.getPath();
        support.controlSession(app, "connect", CODE);
        drain();
        assertEquals("The built-in support transport is missing from this APK", preferences.getString("error", null));
        JSONObject status = support.getStatus(app);
        assertEquals("error", status.getString("state"));
        assertFalse(status.getBoolean("installed"));
        assertFalse(SupportManager.starting);
        assertNull(SupportManager.process);
        empty.delete();
    }

    /**
     * Reads the status once, checks state and message, and returns it for further checks.
     */
    private JSONObject assertState(String state, String message) throws Exception {
        JSONObject status = support.getStatus(app);
        assertEquals(state, status.getString("state"));
        assertEquals(message, status.getString("message"));
        return status;
    }
}
