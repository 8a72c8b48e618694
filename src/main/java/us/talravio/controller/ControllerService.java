/*
 * Runs a bundled Node.js controller as a child process of a foreground service. onStartCommand
 * posts an ongoing notification, holds a partial wake lock and a Wi-Fi multicast lock, and queues
 * ControllerWorker tasks on a single-thread scheduled executor. prepareController sets up, under
 * the app files directory, the files the process needs: the extracted controller tree, runtime
 * library links, a CA bundle, installation.json and network.json. startController then launches
 * the runtime with environment variables that point at those files. onDestroy and startController
 * run on different threads and coordinate through the volatile destroyed and process fields.
 */
package us.talravio.controller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.system.ErrnoException;
import android.system.Os;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.setup.ControllerWorker;
import app.support.UpdateManager;

import common.DeviceUtils;
import compat.ServiceCompat;

public final class ControllerService extends Service {
    /**
     * With one thread, the periodic worker never overlaps the first worker or itself, and a run
     * that falls due waits until the current task ends.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public PowerManager.WakeLock wakeLock;
    public WifiManager.MulticastLock multicastLock;
    /**
     * Volatile because startController sets it on the executor thread while onDestroy reads it on
     * the main thread.
     */
    public volatile Process process;
    public boolean running;
    /**
     * onDestroy sets this on the main thread, and startController reads it on the executor thread
     * both before and after it starts the process.
     */
    public volatile boolean destroyed;
    public long timestamp;
    /**
     * prepareController and startController overwrite this progress text, and because it is static
     * it can be read without a reference to the service.
     */
    public static volatile String status = "Starting...";

    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A set lock field means an earlier start already did the setup below. Repeated start
        // commands, such as one per MainActivity creation, return here without a second wake lock,
        // multicast lock or worker set.
        if (wakeLock != null) return START_STICKY;
        var manager = getSystemService(NotificationManager.class);
        // The channel must exist before a notification that uses its id is posted, and creating it
        // again with the same id adds no second channel.
        manager.createNotificationChannel(new NotificationChannel("controller", "Controller", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification opens MainActivity, and FLAG_IMMUTABLE is required for
        // PendingIntents from API 31.
        var pending = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        var notification = new Notification.Builder(this, "controller")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("TalraVio Controller")
            .setContentText("LAN controller running on port 8081")
            .setContentIntent(pending)
            .setOngoing(true)
            .build();
        // From API 29 the ServiceCompat helper is called, and below that the notification is
        // posted directly with id 1.
        if (Build.VERSION.SDK_INT >= 29) ServiceCompat.startForeground(this, notification); else startForeground(1, notification);
        var power = getSystemService(PowerManager.class);
        var lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TalraVio:Controller");
        // The lock has no timeout, so the CPU stays awake until onDestroy releases it.
        lock.acquire();
        wakeLock = lock;
        var wifi = getApplicationContext().getSystemService(WifiManager.class);
        var discoveryLock = wifi.createMulticastLock("TalraVio discovery");
        // Without this lock Wi-Fi may filter out multicast packets, and like the wake lock it is
        // held until onDestroy.
        discoveryLock.acquire();
        multicastLock = discoveryLock;
        // This worker runs once, ahead of the periodic worker on the same thread.
        executor.execute(new ControllerWorker(0, this));
        // The first run comes 5 seconds after scheduling, and each later run comes 10 seconds
        // after the previous one finishes, not after it starts.
        executor.scheduleWithFixedDelay(new ControllerWorker(1, this), 5, 10, TimeUnit.SECONDS);
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // This is set before anything else, so a startController that checks it later on the
        // executor thread does not leave a process running.
        destroyed = true;
        // The field is read once into a local because the executor thread may replace it.
        var current = process;
        if (current != null) current.destroy();
        // This interrupts a task in progress and cancels the periodic worker.
        executor.shutdownNow();
        var wifi = multicastLock;
        // Releasing a lock that is not held throws, and the fields stay null when onStartCommand
        // never ran.
        if (wifi != null && wifi.isHeld()) wifi.release();
        var power = wakeLock;
        if (power != null && power.isHeld()) power.release();
        super.onDestroy();
    }

    /**
     * Any failing step throws and skips every step after it.
     */
    public final void prepareController() throws PackageManager.NameNotFoundException, ErrnoException, IOException, JSONException {
        status = "Preparing controller...";
        var applicationDirectory = getFilesDir();
        var controllerDirectory = new File(applicationDirectory, "controller");
        var preferences = getSharedPreferences("controller", MODE_PRIVATE);
        // lastUpdateTime changes with each install or update, so the tree is replaced once per
        // install. The stamp is saved only after the whole archive is written, so a failed
        // extraction is retried on the next call.
        long updated = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
        if (preferences.getLong("installed_assets_stamp", 0) != updated) {
            // The trailing separator makes the prefix test exact: files/controller2/x starts with
            // files/controller but not with files/controller/.
            String root = controllerDirectory.getCanonicalPath() + File.separator;
            // Components shipped by older builds that must not survive an update
            for (String obsolete : List.of("public/physical-buttons.html", "public/assets/js/physical-buttons.js", "public/assets/css/physical-buttons.css", "api/physicalButtonRoutes.js", "services/PhysicalButtonService.js")) {
                File file = new File(controllerDirectory, obsolete);
                if (!file.getCanonicalPath().startsWith(root)) throw new IllegalStateException("Invalid retired controller path");
                // A missing path passes, while a directory at that path or a file that cannot be
                // deleted aborts preparation.
                if (file.exists() && (!file.isFile() || !file.delete())) throw new IllegalStateException("Could not remove retired controller component: " + obsolete);
            }
            try (var input = new ZipInputStream(new BufferedInputStream(getAssets().open("controller.zip"), 8192))) {
                ZipEntry entry;
                while ((entry = input.getNextEntry()) != null) {
                    var target = new File(controllerDirectory, entry.getName());
                    // An entry name such as ../x resolves outside the controller directory and
                    // aborts extraction, but entries written before it stay on disk.
                    if (!target.getCanonicalPath().startsWith(root)) throw new IllegalStateException("Invalid bundled controller path");
                    if (entry.isDirectory()) { target.mkdirs(); continue; }
                    if (target.getParentFile() != null) target.getParentFile().mkdirs();
                    // copy stops at the end of the current entry because ZipInputStream reads
                    // return -1 there, and the archive stream stays open for the next entry.
                    try (var output = new java.io.FileOutputStream(target)) { copy(input, output); }
                }
            }
            preferences.edit().putLong("installed_assets_stamp", updated).apply();
        }

        var libraries = new File(applicationDirectory, "runtime-libraries");
        libraries.mkdirs();
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis.length == 0) throw new NoSuchElementException("Array is empty.");
        // Only the most preferred ABI decides. A name starting with x86, 32-bit included, selects
        // x86_64, and anything else, such as armeabi-v7a, selects arm64-v8a.
        String bundledAbi = abis[0].startsWith("x86") ? "x86_64" : "arm64-v8a";
        JSONObject mapped;
        try (var input = getAssets().open("libraries-" + bundledAbi + ".json")) {
            // The JSON maps each link name to a library file name inside nativeLibraryDir.
            mapped = new JSONObject(readText(new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8), 8192)));
        }
        var names = mapped.keys();
        while (names.hasNext()) {
            String name = names.next();
            var link = new File(libraries, name);
            // exists follows links and returns false for a dangling one, so isSymbolicLink is
            // checked as well. Os.symlink fails if the path is taken, so any old entry is removed
            // first.
            if (link.exists() || Files.isSymbolicLink(link.toPath())) {
                if (!link.delete()) throw new IllegalStateException("Check failed.");
            }
            // The links are rebuilt on every call and point at the current nativeLibraryDir.
            Os.symlink(new File(getApplicationInfo().nativeLibraryDir, mapped.getString(name)).getPath(), link.getPath());
        }

        var data = new File(applicationDirectory, "data");
        data.mkdirs();

        // The CA bundle is copied on every call and overwrites the previous copy.
        try (var authority = getAssets().open("controller-ca.pem");
             var output = new java.io.FileOutputStream(new File(getFilesDir(), "controller-ca.pem"))) {
            copy(authority, output);
        }

        var installationFile = new File(applicationDirectory, "installation.json");
        if (!installationFile.exists()) {
            List<String> localAddresses = DeviceUtils.ipv4Addresses();
            String firstAddress = localAddresses.isEmpty() ? null : localAddresses.get(0);
            var initial = new JSONObject()
                .put("deviceId", "controller-android-" + java.util.UUID.randomUUID())
                .put("version", "1.0.50")
                .put("ipAddress", firstAddress == null ? "127.0.0.1" : firstAddress)
                .put("ports", new JSONObject().put("http", 8081).put("api", 8081))
                .put("settings", new JSONObject());
            writeText(installationFile, initial.toString());
        } else {
            // A file that is not valid JSON throws JSONException here and is left unchanged.
            writeText(installationFile, new JSONObject(new String(Files.readAllBytes(installationFile.toPath()), StandardCharsets.UTF_8))
                .put("version", "1.0.50")
                .toString());
        }
        writeNetworkInfo();
    }

    public final void startController() throws IOException {
        // Start is skipped once onDestroy has run.
        if (destroyed) return;
        status = "Starting controller...";
        var directory = new File(getFilesDir(), "controller");
        var runtime = new File(getApplicationInfo().nativeLibraryDir, "libcontroller-node.so");
        // The runtime ships as a .so in nativeLibraryDir and runs bootstrap.cjs from the
        // controller directory. stderr is merged into stdout, so one stream carries all of the
        // process output.
        var builder = new ProcessBuilder(runtime.getPath(), new File(directory, "android/bootstrap.cjs").getPath())
            .directory(directory)
            .redirectErrorStream(true);
        // This points the runtime at the links that prepareController built.
        builder.environment().put("LD_LIBRARY_PATH", new File(getFilesDir(), "runtime-libraries").getPath());
        // Node adds the certificates in this file to its trusted set.
        builder.environment().put("NODE_EXTRA_CA_CERTS", new File(getFilesDir(), "controller-ca.pem").getPath());
        builder.environment().put("HOME", getFilesDir().getPath());
        builder.environment().put("TMPDIR", getCacheDir().getPath());
        builder.environment().put("TALRAVIO_ANDROID", "1");
        builder.environment().put("TALRAVIO_VERSION", "1.0.50");
        builder.environment().put("TALRAVIO_VERSION_CODE", "51");
        builder.environment().put("TALRAVIO_DISTRIBUTION", UpdateManager.playStoreBuild ? "play" : "development");
        builder.environment().put("TALRAVIO_DATA_DIR", new File(getFilesDir(), "data").getPath());
        builder.environment().put("TALRAVIO_INSTALLATION", new File(getFilesDir(), "installation.json").getPath());
        builder.environment().put("TALRAVIO_NETWORK_FILE", new File(getFilesDir(), "network.json").getPath());
        builder.environment().put("DH_CONTROLLER_BASE", "http://127.0.0.1:8081");
        // The value is "1" when a package named us.talravio.encoder is found and "0" when the
        // lookup throws NameNotFoundException.
        String encoderInstalled = "1";
        try {
            getPackageManager().getPackageInfo("us.talravio.encoder", 0);
        } catch (PackageManager.NameNotFoundException exception) {
            encoderInstalled = "0";
        }
        builder.environment().put("TALRAVIO_ENCODER_INSTALLED", encoderInstalled);
        // The field is assigned before the second destroyed check, so an onDestroy that runs after
        // this line finds the process to kill.
        process = builder.start();
        // onDestroy may have run since the check above and found no process to kill.
        if (destroyed) process.destroy();
        // The worker on the controller-log thread gets the process even when that process was just
        // destroyed.
        new Thread(new ControllerWorker(2, process), "controller-log").start();
    }

    /**
     * Copies until read returns -1, and leaves the caller to close both streams.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) >= 0) output.write(buffer, 0, count);
    }

    /**
     * Collects everything up to the end of the reader, which is left open.
     */
    private static String readText(Reader reader) throws IOException {
        var text = new StringBuilder();
        char[] buffer = new char[8192];
        int count;
        while ((count = reader.read(buffer)) != -1) text.append(buffer, 0, count);
        return text.toString();
    }

    /**
     * FileOutputStream truncates an existing file, so the write replaces its whole content.
     */
    private static void writeText(File file, String value) throws IOException {
        try (var output = new FileOutputStream(file)) {
            output.write(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes network.json as an object keyed by interface name, each key holding an array of IPv4
     * entries with the field names of Node's os.networkInterfaces(). Interfaces that are down are
     * skipped, and an up interface with no IPv4 address gets an empty array.
     */
    public final void writeNetworkInfo() throws IOException, JSONException {
        var addresses = new JSONObject();
        for (var network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!network.isUp()) continue;
            var items = new JSONArray();
            for (var address : network.getInterfaceAddresses()) {
                if (!(address.getAddress() instanceof Inet4Address)) continue;
                // For prefix 20, octets 0 and 1 are 255 because 20 reaches 8 and 16, and octet 2
                // is (0xff << 24 - 20) & 0xff = 240. Octet 3 is 0 because 20 <= 24, which gives
                // 255.255.240.0.
                items.put(new JSONObject()
                    .put("address", address.getAddress().getHostAddress())
                    // Dotted-quad netmask built octet by octet from the prefix length
                    .put("netmask", IntStream.rangeClosed(0, 3)
                        .mapToObj(octet -> String.valueOf(address.getNetworkPrefixLength() <= octet * 8 ? 0 : address.getNetworkPrefixLength() >= (octet + 1) * 8 ? 255 : (0xff << (octet + 1) * 8 - address.getNetworkPrefixLength()) & 0xff))
                        .collect(Collectors.joining(".")))
                    .put("family", "IPv4")
                    .put("mac", "00:00:00:00:00:00")
                    .put("internal", network.isLoopback())
                    .put("cidr", address.getAddress().getHostAddress() + "/" + address.getNetworkPrefixLength()));
            }
            addresses.put(network.getName(), items);
        }
        var target = new File(getFilesDir(), "network.json");
        var temporary = new File(getFilesDir(), "network.json.tmp");
        writeText(temporary, addresses.toString());
        // The rename replaces network.json in one step, so a reader sees either the old or the new
        // content and never a partly written file.
        if (!temporary.renameTo(target)) throw new IllegalStateException("Check failed.");
    }
}
