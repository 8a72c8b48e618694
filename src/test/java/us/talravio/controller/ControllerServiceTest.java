package us.talravio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.setup.ControllerWorker;
import app.support.UpdateManager;

@RunWith(RobolectricTestRunner.class)
public class ControllerServiceTest {
    private Application app;
    private ServiceController<ControllerService> controller;
    private ControllerService service;

    @Before
    public void setUp() throws Exception {
        ControllerService.status = "Starting...";
        UpdateManager.state = "idle";
        app = RuntimeEnvironment.getApplication();
        Host.install(app);
        controller = Robolectric.buildService(ControllerService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        Process process = service.process;
        if (!service.destroyed) controller.destroy();
        if (process != null) assertTrue(process.waitFor(5, TimeUnit.SECONDS));
        for (long end = System.currentTimeMillis() + 20_000; UpdateManager.downloading.get() && System.currentTimeMillis() < end; ) Thread.sleep(50);
        UpdateManager.state = "idle";
        UpdateManager.statusMessage = "";
        ControllerService.status = "Starting...";
    }

    @Test
    public void serviceStartsControllerRestartsItAndEndsIt() throws Exception {
        startReady();
        File files = app.getFilesDir();
        assertTrue(new File(files, "controller/android/bootstrap.cjs").isFile());
        assertEquals(new File(Host.NATIVE_LIBRARIES, "libcontroller-node.so").toPath(), Files.readSymbolicLink(new File(files, "runtime-libraries/node").toPath()));
        try (InputStream ca = app.getAssets().open("controller-ca.pem")) {
            assertEquals(new String(ca.readAllBytes(), StandardCharsets.UTF_8), read(new File(files, "controller-ca.pem")));
        }
        assertTrue(new JSONObject(read(new File(files, "installation.json"))).getString("deviceId").startsWith("controller-android-"));
        assertTrue(new JSONObject(read(new File(files, "network.json"))).has("lo"));

        Process first = service.process;
        first.destroy();
        assertTrue(first.waitFor(5, TimeUnit.SECONDS));
        new ControllerWorker(1, service).run();
        assertNotSame(first, service.process);
        assertTrue(service.process.isAlive());

        Process second = service.process;
        controller.destroy();
        assertTrue(second.waitFor(5, TimeUnit.SECONDS));
        new ControllerWorker(1, service).run();
        assertSame(second, service.process);
    }

    @Test
    public void controllerRequestsAreHandledInThePeriodicPass() throws Exception {
        startReady();
        File data = new File(app.getFilesDir(), "data");
        assertEquals(202, post("/api/support", "{\"action\":\"connect\",\"supportCode\":\"bad\"}"));
        assertEquals(202, post("/api/update", ""));
        assertTrue(new File(data, "support-request").isFile() && new File(data, "open-update").isFile());

        new ControllerWorker(1, service).run();
        assertFalse(new File(data, "support-request").exists());
        assertEquals("Enter the support code from your agent", app.getSharedPreferences("support", 0).getString("error", null));
        assertEquals("error", new JSONObject(read(new File(data, "support-status.json"))).getString("state"));
        assertFalse(new File(data, "open-update").exists());
        assertFalse("idle".equals(UpdateManager.state));
        assertTrue(new JSONObject(read(new File(data, "update-status.json"))).has("updating"));

        long now = SystemClock.elapsedRealtime();
        service.timestamp = now - TimeUnit.HOURS.toMillis(6);
        new ControllerWorker(1, service).run();
        assertEquals(now - TimeUnit.HOURS.toMillis(6), service.timestamp);
        service.timestamp = now - TimeUnit.HOURS.toMillis(6) - 1;
        new ControllerWorker(1, service).run();
        assertEquals(now, service.timestamp);
    }

    @Test
    public void zipEntryOutsideControllerFolderIsRefused() throws Exception {
        File outside = new File(app.getCacheDir(), "outside");
        assertTrue(outside.mkdirs() && new File(app.getFilesDir(), "controller").mkdirs());
        Files.createSymbolicLink(new File(app.getFilesDir(), "controller/android").toPath(), outside.toPath());
        new ControllerWorker(0, service).run();
        assertEquals("Controller failed: Invalid bundled controller path", ControllerService.status);
        assertEquals(0, outside.list().length);
        assertNull(service.process);
    }

    @Test
    public void installationKeptAndNetmasksFollowPrefixes() throws Exception {
        File installation = new File(app.getFilesDir(), "installation.json");
        Files.write(installation.toPath(), "{\"deviceId\":\"dev-1\",\"version\":\"0.9\",\"settings\":{\"a\":1}}".getBytes(StandardCharsets.UTF_8));
        service.prepareController();
        JSONObject kept = new JSONObject(read(installation));
        assertEquals("dev-1", kept.getString("deviceId"));
        assertEquals(1, kept.getJSONObject("settings").getInt("a"));
        assertEquals("1.0.50", kept.getString("version"));

        JSONObject network = new JSONObject(read(new File(app.getFilesDir(), "network.json")));
        assertEquals("255.0.0.0", network.getJSONArray("lo").getJSONObject(0).getString("netmask"));
        for (Iterator<String> names = network.keys(); names.hasNext(); ) {
            JSONArray entries = network.getJSONArray(names.next());
            for (int i = 0; i < entries.length(); i++) {
                String cidr = entries.getJSONObject(i).getString("cidr");
                int prefix = Integer.parseInt(cidr.substring(cidr.indexOf('/') + 1));
                long mask = (0xffffffffL << (32 - prefix)) & 0xffffffffL;
                assertEquals(cidr, (mask >> 24) + "." + (mask >> 16 & 255) + "." + (mask >> 8 & 255) + "." + (mask & 255), entries.getJSONObject(i).getString("netmask"));
            }
        }
    }

    private void startReady() throws Exception {
        new ControllerWorker(0, service).run();
        assertTrue(service.process.isAlive());
        for (long end = System.currentTimeMillis() + 15_000; !"Controller ready".equals(ControllerService.status); Thread.sleep(200)) {
            assertTrue(ControllerService.status, System.currentTimeMillis() < end);
            new ControllerWorker(1, service).run();
        }
    }

    private static int post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8081" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
