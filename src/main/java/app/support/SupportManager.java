/*
 * Controls a support tunnel that runs as a bundled native executable. controlSession checks a
 * connect or disconnect request, sets the shared starting or disconnecting flag and queues a
 * SupportTunnelTask on a single-thread executor. startTunnel writes the interface snapshot,
 * configuration and initial status files, launches the process, starts watcher and log threads and
 * posts a notification. getStatus merges process liveness, the status file named in the
 * configuration, the stored error and the flags into one JSON report, and getSupportId derives and
 * caches a per-install ID.
 */
package app.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.io.IoUtils;
import logging.Logger;
import us.talravio.android.SupportActivity;

/** Runs the bundled support tunnel while the user requests support. */
public final class SupportManager {
    /**
     * Single shared manager; controlSession and getSupportId synchronize on it.
     */
    public static final SupportManager instance = new SupportManager();
    /**
     * One worker thread, so queued connect and disconnect tasks run one at a time in the order
     * they were submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The current tunnel process, set by startTunnel; volatile so status polling on other threads
     * sees the latest one.
     */
    public static volatile Process process;
    /**
     * Set by controlSession before a connect task is queued; while true another connect is refused
     * and getStatus reports starting.
     */
    public static volatile boolean starting;
    /**
     * Set when a disconnect is queued; getStatus then reports disconnecting and never reports
     * connected.
     */
    public static volatile boolean disconnecting;

    /** Matches IPv4 addresses in the shared 100.64.0.0/10 range. */
    public static boolean isCarrierNatAddress(final String address) {
        // Splits on each dot by hand, keeping empty parts: "100.64..1" yields an empty part that
        // later fails to parse.
        final List<String> octets = new ArrayList<String>(10);
        int start = 0;
        int dot = address.indexOf('.', start);
        while (dot != -1) {
            octets.add(address.substring(start, dot));
            start = dot + 1;
            dot = address.indexOf('.', start);
        }
        octets.add(address.substring(start));
        final ArrayList<Integer> values = new ArrayList<Integer>(octets.size());
        for (final String octet : octets) {
            final Integer value;
            try {
                // Any part that is not an integer, including an empty one, rejects the address;
                // IPv6 text such as "fe80::1" is one unparsable part.
                value = Integer.parseInt(octet);
            } catch (final NumberFormatException notNumber) {
                return false;
            }
            values.add(value);
        }
        if (values.size() == 4 && values.get(0) == 100 && values.get(1) >= 64 && values.get(1) < 128) {
            // Runs only after the prefix test and rejects values parseInt accepts but an octet
            // cannot hold, such as "-1" or "300".
            for (final int value : values) {
                if (value < 0 || value >= 256) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns an acknowledgement at once, while the real start or stop runs later on the executor.
     * Synchronized, so two callers cannot both pass the starting check before either sets it.
     */
    public synchronized JSONObject controlSession(final Context context, final String action, final String supportCode) {
        // Rejects anything but the two actions before any state changes; a null action also fails
        // here.
        if (!Arrays.asList("connect", "disconnect").contains(action)) {
            throw new IllegalArgumentException("Invalid support action");
        }

        // The queued task gets the application context, so it does not keep the calling activity.
        final Context appContext = context.getApplicationContext();
        if (action.equals("connect")) {
            final String packageName = context.getPackageName();
            final boolean controller = packageName.endsWith(".controller");
            // Controller builds must pass exactly 16 uppercase hex characters, such as
            // "0123456789ABCDEF"; other builds may pass null.
            if (controller && (supportCode == null || !Pattern.compile("[A-F0-9]{16}").matcher(supportCode).matches())) {
                throw new IllegalArgumentException("Enter the support code from your agent");
            }
            // Refuses a second connect while one is queued or a process is alive; a process that
            // has exited counts as no session.
            if (starting || process != null && process.isAlive()) {
                throw new IllegalStateException("A support session is already starting or running");
            }
            // Set before queuing, so a quick second call is already refused.
            starting = true;
            // Clears the failure that recordFailure stored, so getStatus does not show the old
            // error for the new attempt.
            context.getSharedPreferences("support", Context.MODE_PRIVATE).edit().remove("error").apply();
            executor.execute(new SupportTunnelTask(appContext, supportCode, 0));
        } else {
            disconnecting = true;
            // Disconnect has no running check and is queued every time, with both the application
            // context and the caller's context.
            executor.execute(new SupportTunnelTask(appContext, context, 1));
        }
        try {
            return new JSONObject()
                    .put("success", true)
                    .put("requested", true)
                    .put("message", action.equals("connect") ? "Connecting to support. Share the Support ID with your agent when connected."
                            : "Ending remote support on this device. Your PC is not changed.");
        } catch (final JSONException error) {
            // Rethrown unchecked through sneakyThrow instead of being declared.
            throw sneakyThrow(error);
        }
    }

    /**
     * Throws before the process field changes if the executable, directory, files or launch fail.
     */
    public void startTunnel(final Context context, final String supportCode) throws IOException, JSONException {
        // The executable ships as a native library, so it is looked up in the app's native library
        // directory.
        final File executable = new File(context.getApplicationInfo().nativeLibraryDir, "libdisplayhub-support.so");
        if (!executable.isFile()) {
            throw new IllegalStateException("The built-in support transport is missing from this APK");
        }
        final File directory = new File(context.getFilesDir(), "support-tunnel");
        // mkdirs is tried only when the directory is missing, and failure aborts the start.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Could not prepare support session storage");
        }
        final String packageName = context.getPackageName();
        final boolean controller = packageName.endsWith(".controller");
        final File interfaces = new File(directory, "interfaces.json");
        // Written before launch, so the file named in the configuration exists when the process
        // starts.
        writeInterfaceState(interfaces);
        final File stopRequest = new File(directory, "stop-request");
        // Removes a stop request left in the shared directory by an earlier session before the new
        // process starts; if it cannot be removed, the start aborts.
        if (stopRequest.exists() && !stopRequest.delete()) {
            throw new IllegalStateException("Could not clear previous support stop request");
        }
        // Role and port follow the package: controller builds use 8081 and others 8080. The
        // reference comes from getSupportId, which may create and save an ID.
        final JSONObject configuration = new JSONObject()
                .put("broker", "https://broker.example/clients/api/support-tunnel/")
                .put("reference", getSupportId(context))
                .put("role", controller ? "controller" : "encoder")
                .put("port", controller ? 8081 : 8080)
                .put("parentPid", android.os.Process.myPid())
                .put("interfacesFile", interfaces.getPath())
                .put("statusFile", new File(directory, "status.json").getPath());
        // Added only when given, so callers that pass null send no code.
        if (supportCode != null) {
            configuration.put("supportCode", supportCode);
        }
        final File config = new File(directory, "config.json");
        IoUtils.writeText(config, configuration.toString());
        final File status = new File(directory, "status.json");
        // Resets status to starting before launch, so getStatus does not read the previous
        // session's state for the new process.
        IoUtils.writeText(status, new JSONObject()
                .put("state", "starting")
                .put("connected", false)
                .toString());
        // stderr is merged into stdout, so the single log thread reads all output.
        final ProcessBuilder builder = new ProcessBuilder(executable.getPath(), "--config", config.getPath())
                .directory(directory)
                .redirectErrorStream(true);
        // HOME and TMPDIR point at the app's private files and cache directories.
        builder.environment().put("HOME", context.getFilesDir().getPath());
        builder.environment().put("TMPDIR", context.getCacheDir().getPath());
        final Process started = builder.start();
        // Published before the helper threads start; getStatus and controlSession read it to check
        // liveness.
        process = started;

        // Both helpers are daemon threads, so neither keeps the JVM from exiting.
        final Thread statePublisher = new Thread(new ProcessWatcher(started, interfaces, context), "support-network-state");
        statePublisher.setDaemon(true);
        statePublisher.start();
        final Thread logger = new Thread(new SupportTunnelTask(started, context), "support-tunnel-log");
        logger.setDaemon(true);
        logger.start();
        // The same number serves as the pending-intent request code and the notification ID, so a
        // later launch replaces the notification instead of adding another.
        final PendingIntent activity = PendingIntent.getActivity(
                context,
                12,
                new Intent(context, SupportActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The channel is chosen by role, using the same package check as above.
        context.getSystemService(NotificationManager.class).notify(
                12,
                new Notification.Builder(context, controller ? "controller" : "management")
                        .setSmallIcon(context.getApplicationInfo().icon)
                        .setContentTitle("Vistacast support requested")
                        .setContentText("Tap for support details and End Session")
                        .setContentIntent(activity)
                        .setAutoCancel(true)
                        .build());
    }

    /**
     * Writes a JSON array with one object per network interface, holding its name, index, MTU, a
     * flag bitmask and its addresses.
     */
    public static void writeInterfaceState(final File destination) throws IOException, JSONException {
        final ArrayList<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        final ArrayList<JSONObject> values = new ArrayList<JSONObject>(interfaces.size());
        for (final NetworkInterface interface_ : interfaces) {
            // Bits set here: up 1, loopback 4, point-to-point 8, multicast 16. An interface that
            // is up and supports multicast gives 17.
            int flags = 0;
            if (interface_.isUp()) {
                flags |= 1;
            }
            if (interface_.isLoopback()) {
                flags |= 4;
            }
            if (interface_.isPointToPoint()) {
                flags |= 8;
            }
            if (interface_.supportsMulticast()) {
                flags |= 16;
            }
            final JSONObject value = new JSONObject()
                    .put("name", interface_.getName())
                    .put("index", interface_.getIndex())
                    .put("mtu", interface_.getMTU())
                    .put("flags", flags);
            final ArrayList<String> addresses = new ArrayList<String>(interface_.getInterfaceAddresses().size());
            for (final InterfaceAddress address : interface_.getInterfaceAddresses()) {
                String host = address.getAddress().getHostAddress();
                if (host == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                // Drop the IPv6 scope suffix ("%wlan0").
                final int scope = host.indexOf('%');
                if (scope != -1) {
                    host = host.substring(0, scope);
                }
                addresses.add(host + "/" + address.getNetworkPrefixLength());
            }
            values.add(value.put("addresses", new JSONArray(addresses)));
        }
        final JSONArray interfaceState = new JSONArray(values);
        // Writes a sibling .tmp file and renames it over the destination in the same directory, so
        // a reader does not see a half-written file.
        final File temporary = new File(destination.getParentFile(), destination.getName() + ".tmp");
        IoUtils.writeText(temporary, interfaceState.toString());
        if (!temporary.renameTo(destination)) {
            throw new IllegalStateException("Could not publish Android network state");
        }
    }

    /**
     * Rebuilds the report from fresh reads on every call; nothing is cached.
     */
    public JSONObject getStatus(final Context context) {
        try {
            final File state = new File(context.getFilesDir(), "support-tunnel/status.json");
            // A null or exited process means not running.
            final boolean running = process != null && process.isAlive();
            JSONObject tunnel = new JSONObject();
            // A missing status file leaves an empty object, so every tunnel field below falls back
            // to its default.
            if (state.isFile()) {
                try {
                    tunnel = new JSONObject(IoUtils.readText(state));
                } catch (final JSONException error) {
                    Logger.instance.log("Invalid managed support status: " + error);
                    // Unreadable status becomes a synthetic error state instead of failing the
                    // whole report.
                    tunnel = new JSONObject().put("state", "error").put("error", "Support status could not be read");
                } catch (final IOException error) {
                    Logger.instance.log("Managed support status unavailable: " + error);
                    tunnel = new JSONObject().put("state", "error").put("error", "Support status is unavailable");
                }
            }
            final SharedPreferences preferences = context.getSharedPreferences("support", Context.MODE_PRIVATE);
            String error = preferences.getString("error", "");
            if (error == null) {
                error = "";
            }
            // healthUpdatedAt is in seconds: with now 1000 and 995 stored, age is 5 and counts as
            // fresh. A missing value reads as 0 and a future one gives a negative age, and both
            // fail the freshness test.
            final long age = System.currentTimeMillis() / 1000 - tunnel.optLong("healthUpdatedAt");
            final boolean fresh = age >= 0L && age < 11L;
            // Connected needs every check at once: a live process, fresh health, no pending
            // disconnect, no stored error, and a status file reporting connected, verified
            // enrollment and a Running backend.
            final boolean connected = running
                    && fresh
                    && !disconnecting
                    && tunnel.optBoolean("connected")
                    && error.length() == 0
                    && tunnel.optBoolean("enrollmentVerified")
                    && "Running".equals(tunnel.optString("backendState"));
            final String statusState;
            // The first match wins: disconnecting, then starting, then a stored error, then the
            // live tunnel's own state, then a leftover error state in the file, else disconnected.
            if (disconnecting) {
                statusState = "disconnecting";
            } else if (starting) {
                statusState = "starting";
            } else if (error.length() > 0) {
                statusState = "error";
            } else if (running) {
                // A tunnel claiming online that fails the connected checks is shown as
                // reconnecting; a missing state reads as starting.
                statusState = "online".equals(tunnel.optString("state")) && !connected
                        ? "reconnecting" : tunnel.optString("state", "starting");
            } else if ("error".equals(tunnel.optString("state"))) {
                statusState = "error";
            } else {
                statusState = "disconnected";
            }
            final String message;
            if (statusState == null) {
                message = "Support is off. Connect Support requests a temporary secure connection. No additional app or account is required.";
            } else {
                // Any state not listed below, including an unknown one from the status file, gets
                // the support-off message.
                switch (statusState) {
                    case "disconnecting":
                        message = "Closing the built-in support tunnel and removing its temporary support node.";
                        break;
                    case "starting":
                        message = "Connecting Vistacast's built-in support tunnel. It is not connected yet.";
                        break;
                    case "awaiting_approval":
                        message = "Not connected - awaiting support approval. Give your agent the Support ID and approval code. The code verifies this device before access is allowed.";
                        break;
                    case "connecting":
                        message = "Connecting Vistacast's built-in support tunnel. It is not connected yet.";
                        break;
                    case "online":
                        message = "Connected to Vistacast support. Your agent can access app management, diagnostics and known LAN devices. End Session closes this connection.";
                        break;
                    case "reconnecting":
                        message = "The support tunnel is not currently verified online. Waiting for a fresh healthy connection.";
                        break;
                    case "error":
                        // Specific hints are chosen by substring match on the tunnel's error text;
                        // any other error gets the generic message.
                        if (tunnel.optString("error").contains("Invalid or expired support code")) {
                            message = "The support code is invalid, expired or already used. Ask your agent for a new code.";
                        } else {
                            if (tunnel.optString("error").contains("Too many support code attempts")) {
                                message = "Too many support code attempts. Wait 15 minutes and ask your agent for a new code.";
                            } else {
                                message = "Remote support could not connect. End this session and try again. Share diagnostics with your support agent if the problem continues.";
                            }
                        }
                        break;
                    default:
                        message = "Support is off. Connect Support requests a temporary secure connection. No additional app or account is required.";
                        break;
                }
            }
            // installed re-checks that the bundled executable exists.
            return new JSONObject()
                    .put("platform", "android")
                    .put("transport", "managed")
                    .put("installed", new File(context.getApplicationInfo().nativeLibraryDir, "libdisplayhub-support.so").isFile())
                    .put("state", statusState)
                    .put("connected", connected)
                    .put("pending", starting || (running && !connected))
                    .put("supportId", running ? tunnel.optString("supportId") : context.getPackageName().endsWith(".controller") ? "" : getSupportId(context))
                    .put("approvalCode", running && statusState.equals("awaiting_approval") ? tunnel.optString("approvalCode") : "")
                    .put("enrollmentVerified", connected)
                    .put("message", message)
                    .put("expiresAt", running ? tunnel.optLong("expiresAt") : 0L)
                    .put("routeCount", connected ? tunnel.optInt("routeCount") : 0)
                    .put("lastSupportContactAt", running ? tunnel.optLong("lastSupportContactAt") : 0L);
        } catch (final Throwable thrown) {
            // Any failure, including checked ones from JSON parsing or getSupportId, is rethrown
            // unchecked.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the saved ID if there is one; otherwise it derives an ID once and saves it, so later
     * calls return the same value. Synchronized, so two first calls cannot save different random
     * IDs.
     */
    public synchronized String getSupportId(final Context context) throws IOException, JSONException {
        final SharedPreferences preferences = context.getSharedPreferences("support", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id != null) {
            return id;
        }
        final String packageName = context.getPackageName();
        final String installationId;
        if (packageName.endsWith(".controller")) {
            final File installation = new File(context.getFilesDir(), "installation.json");
            // Controllers read deviceId from installation.json; a missing file gives an empty ID,
            // while a file without deviceId throws.
            installationId = installation.isFile() ? new JSONObject(IoUtils.readText(installation)).getString("deviceId") : "";
        } else {
            final String encoderId = context.getSharedPreferences("encoder", Context.MODE_PRIVATE).getString("id", "");
            installationId = encoderId == null ? "" : encoderId;
        }
        boolean blank = true;
        // An ID that is empty or made only of whitespace or space characters counts as blank.
        for (int i = 0; i < installationId.length(); i++) {
            final char character = installationId.charAt(i);
            if (!Character.isWhitespace(character) && !Character.isSpaceChar(character)) {
                blank = false;
                break;
            }
        }
        String source = installationId;
        if (blank) {
            // A blank ID is replaced by a random UUID, which is stable once saved.
            source = UUID.randomUUID().toString();
        }
        // Keeps the last six characters after a fixed prefix: "a1b2c3d4" gives "b2c3d4", and a
        // two-character ID such as "ab" is kept whole.
        final String supportId = "vistacast-" + source.substring(source.length() - Math.min(6, source.length()));
        // commit writes synchronously and reports failure, which aborts instead of returning an
        // unsaved ID.
        if (!preferences.edit().putString("id", supportId).commit()) {
            throw new IllegalStateException("Could not save support identity");
        }
        return supportId;
    }

    /**
     * Stores the message, or the exception's string when there is no message, under the key that
     * controlSession clears and getStatus reads.
     */
    public static void recordFailure(final Context context, final Exception error) {
        Logger.instance.log("Managed support failed: " + error);
        final String message = error.getMessage();
        context.getSharedPreferences("support", Context.MODE_PRIVATE).edit().putString("error", message == null ? error.toString() : message).apply();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site and the cast is erased, so any
        // throwable passes through. Callers write throw sneakyThrow(...) so the compiler sees the
        // statement end.
        throw (T) thrown;
    }
}
