/*
 * Runs a remote support session by launching a bundled native binary as a child process and
 * reporting its state as JSON. start checks a request, sets the shared starting or stopping flag
 * and hands the work to a single-thread executor. launch writes the config, status and
 * network-state files under the support-tunnel directory, starts the process and posts a
 * notification. status merges three sources into one state and user message: whether the process
 * is alive, the status file the process writes, and any error stored by saveError. The static
 * volatile fields carry this shared state between threads.
 */
package app.runtime;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;
import us.talravio.android.SupportActivity;

public final class SupportManager {
	/**
	 * The current child process, or null before the first launch. Callers copy it into a local
	 * before checking it, since another thread may replace it.
	 */
	public static volatile Process supportProcess;
	/**
	 * Set by start before a connect is queued. It rejects a second connect and makes status report
	 * starting.
	 */
	public static volatile boolean starting;
	/**
	 * Set by start for a disconnect. While it is true, status reports disconnecting and never
	 * healthy.
	 */
	public static volatile boolean stopping;
	public static final SupportManager instance = new SupportManager();
	/**
	 * One worker thread runs the queued connect and disconnect work one task at a time, in
	 * submission order.
	 */
	public static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Returns the saved id when there is one. Otherwise it derives an id, saves it and returns it,
	 * so later calls get the same value. Synchronized so two first calls cannot save two different
	 * random ids.
	 */
	public synchronized String supportId(final Context context) throws IOException, JSONException {
		final SharedPreferences preferences = context.getSharedPreferences("support", Context.MODE_PRIVATE);
		final String saved = preferences.getString("id", null);
		if (saved != null) return saved;
		final String packageName = context.getPackageName();
		final String source;
		// Packages ending in .controller read deviceId from installation.json in the files
		// directory, and other packages use the id in the encoder preferences. A missing file
		// gives an empty source.
		if (packageName.endsWith(".controller")) {
			final File installation = new File(context.getFilesDir(), "installation.json");
			source = installation.isFile() ? new JSONObject(new String(Files.readAllBytes(installation.toPath()), StandardCharsets.UTF_8)).getString("deviceId") : "";
		}
		else {
			source = context.getSharedPreferences("encoder", Context.MODE_PRIVATE).getString("id", "");
		}
		// A blank or null source falls back to a random UUID. The id is then random but is still
		// saved once and reused.
		final String identity = source == null || source.isBlank() ? UUID.randomUUID().toString() : source;
		// Only the last six characters of the device identity are exposed
		final String identifier = identity.substring(Math.max(0, identity.length() - 6));
		final String id = "vistacast-".concat(identifier);
		// commit writes synchronously and reports failure, so an id that could not be saved is
		// never returned.
		if (!preferences.edit().putString("id", id).commit())
			throw new IllegalStateException("Could not save support identity");
		return id;
	}

	/**
	 * Checks and queues a connect or disconnect, then returns at once with a success message while
	 * the work runs later on the executor. Any failure, checked or not, reaches the caller
	 * unchanged through rethrow.
	 */
	public synchronized JSONObject start(final Context context, final String action, final String supportCode) {
		try {
			if (!Arrays.asList("connect", "disconnect").contains(action))
				throw new IllegalArgumentException("Invalid support action");
			final Context appContext = context.getApplicationContext();
			if ("connect".equals(action)) {
				final String packageName = context.getPackageName();
				// Only controller packages need a code, and it must be exactly sixteen uppercase
				// hexadecimal characters. For example, lowercase letters or a fifteen-character
				// code are rejected.
				if (packageName.endsWith(".controller") && (supportCode == null || !Pattern.compile("[A-F0-9]{16}").matcher(supportCode).matches()))
					throw new IllegalArgumentException("Enter the support code from your agent");
				final Process running = supportProcess;
				// Rejects a connect while another is being queued or the previous process is still
				// alive. A process that has exited does not block a new one.
				if (starting || running != null && running.isAlive())
					throw new IllegalStateException("A support session is already starting or running");
				starting = true;
				// Removes any error saved by an earlier attempt, so status does not report error
				// for the new session.
				context.getSharedPreferences("support", Context.MODE_PRIVATE).edit().remove("error").apply();
				executor.execute(new UpdateTask(appContext, supportCode, 1));
			}
			else {
				// Set before queueing, so status reports disconnecting immediately, before the
				// queued task has run.
				stopping = true;
				executor.execute(new SupportTunnelTask(appContext, context));
			}
			return new JSONObject().put("success", true).put("requested", true).put("message", "connect".equals(action)
					? "Connecting to support. Share the Support ID with your agent when connected." : "Ending remote support on this device. Your PC is not changed.");
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Starts the support binary without waiting for it to finish, and rethrows any failure
	 * unchanged. The files written here are the ones the process is pointed to through
	 * config.json.
	 */
	public void launch(final Context context, final String supportCode) {
		try {
			final File binary = new File(context.getApplicationInfo().nativeLibraryDir, "libdisplayhub-support.so");
			// The binary ships in the native library directory, so a build without it fails here
			// before the session directory is prepared.
			if (!binary.isFile()) throw new IllegalStateException("The built-in support transport is missing from this APK");
			final File directory = new File(context.getFilesDir(), "support-tunnel");
			if (!directory.isDirectory() && !directory.mkdirs())
				throw new IllegalStateException("Could not prepare support session storage");
			final boolean controller = context.getPackageName().endsWith(".controller");
			final File interfaces = new File(directory, "interfaces.json");
			// The interface list is written before the process starts, so interfacesFile in the
			// config names a file that already exists.
			writeNetworkState(interfaces);
			final File stopRequest = new File(directory, "stop-request");
			// A stop-request file left from an earlier session is deleted first. If it cannot be
			// removed, launch aborts.
			if (stopRequest.exists() && !stopRequest.delete())
				throw new IllegalStateException("Could not clear previous support stop request");
			final JSONObject config = new JSONObject()
				.put("broker", "https://vistacast.example/clients/api/support-tunnel/")
				.put("reference", supportId(context))
				.put("role", controller ? "controller" : "encoder")
				.put("port", controller ? 8081 : 8080)
				.put("parentPid", android.os.Process.myPid())
				.put("interfacesFile", interfaces.getPath())
				.put("statusFile", new File(directory, "status.json").getPath());
			if (supportCode != null) config.put("supportCode", supportCode);
			final File file = new File(directory, "config.json");
			Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
			// Overwrites any old status with a starting, not-connected one, so status never shows
			// a previous session's state for the new process.
			Files.write(new File(directory, "status.json").toPath(), new JSONObject()
				.put("state", "starting").put("connected", false).toString().getBytes(StandardCharsets.UTF_8));
			final ProcessBuilder process = new ProcessBuilder(binary.getPath(), "--config", file.getPath())
				.directory(directory).redirectErrorStream(true);
			process.environment().put("HOME", context.getFilesDir().getPath());
			process.environment().put("TMPDIR", context.getCacheDir().getPath());
			// The field is set before the helper threads start, so a status call already sees the
			// new process as running.
			final Process started = supportProcess = process.start();
			final Thread monitor = new Thread(new ProcessWatcher(started, interfaces, context), "support-network-state");
			// Both helper threads are daemon threads, so they do not keep the JVM alive.
			monitor.setDaemon(true);
			monitor.start();
			final Thread logs = new Thread(new SupportTunnelTask(started, context), "support-tunnel-log");
			logs.setDaemon(true);
			logs.start();
			final Intent activityIntent = new Intent(context, SupportActivity.class);
			// The same request code and notification id are used on every launch.
			// FLAG_UPDATE_CURRENT refreshes the existing pending intent and notify replaces the
			// earlier notification. Newer Android releases require FLAG_IMMUTABLE or FLAG_MUTABLE
			// on pending intents.
			final PendingIntent pending = PendingIntent.getActivity(context, 12, activityIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			final Notification.Builder builder = new Notification.Builder(context, controller ? "controller" : "management")
				.setSmallIcon(context.getApplicationInfo().icon).setContentTitle("Vistacast support requested")
				.setContentText("Tap for support details and End Session").setContentIntent(pending).setAutoCancel(true);
			context.getSystemService(NotificationManager.class).notify(12, builder.build());
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Builds the status JSON shown to the user without starting or stopping anything. A status
	 * file that cannot be read or parsed becomes an error state rather than an exception.
	 */
	public JSONObject status(final Context context) {
		try {
			final File file = new File(context.getFilesDir(), "support-tunnel/status.json");
			final Process process = supportProcess;
			final boolean running = process != null && process.isAlive();
			JSONObject status;
			if (file.isFile()) {
				try {
					status = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				}
				catch (JSONException ex) {
					Logger.instance.log("Invalid managed support status: " + ex);
					status = new JSONObject().put("state", "error").put("error", "Support status could not be read");
				}
				catch (IOException ex) {
					Logger.instance.log("Managed support status unavailable: " + ex);
					status = new JSONObject().put("state", "error").put("error", "Support status is unavailable");
				}
			}
			else
				status = new JSONObject();
			final SharedPreferences preferences = context.getSharedPreferences("support", Context.MODE_PRIVATE);
			final String saved = preferences.getString("error", "");
			final String error = saved == null ? "" : saved;
			// Health reports older than ten seconds are treated as stale
			final long healthAge = System.currentTimeMillis() / 1000 - status.optLong("healthUpdatedAt");
			final boolean freshHealth = running && healthAge >= 0 && healthAge < 11;
			// Healthy needs all of these: a live process with fresh health, no stop in progress,
			// connected and enrollmentVerified both true, no saved error, and backendState equal
			// to Running.
			final boolean healthy = freshHealth && !stopping && status.optBoolean("connected") && error.length() == 0
				&& status.optBoolean("enrollmentVerified") && "Running".equals(status.optString("backendState"));
			final String state;
			// The order sets precedence. A stop beats a start, and both beat a saved error; only
			// after that do the process and the status file decide. A dead process whose file says
			// error still reports error, and otherwise reports disconnected.
			if (stopping)
				state = "disconnecting";
			else if (starting)
				state = "starting";
			else if (error.length() > 0)
				state = "error";
			else if (running)
				state = "online".equals(status.optString("state")) && !healthy ? "reconnecting" : status.optString("state", "starting");
			else if ("error".equals(status.optString("state")))
				state = "error";
			else
				state = "disconnected";
			final String message;
			// Any state not listed below, such as disconnected or any other value from the file,
			// gets the support-off message.
			switch (state) {
				case "starting":
				case "connecting":
					message = "Connecting Vistacast's built-in support tunnel. It is not connected yet.";
					break;
				case "awaiting_approval":
					message = "Not connected - awaiting support approval. Give your agent the Support ID and approval code. The code verifies this device before access is allowed.";
					break;
				case "online":
					message = "Connected to Vistacast support. Your agent can access app management, diagnostics and known LAN devices. End Session closes this connection.";
					break;
				case "reconnecting":
					message = "The support tunnel is not currently verified online. Waiting for a fresh healthy connection.";
					break;
				case "disconnecting":
					message = "Closing the built-in support tunnel and removing its temporary support node.";
					break;
				case "error":
					// Known errors are recognized by a substring of the status file's error text.
					// An error saved only in preferences leaves that text empty and gets the
					// generic message.
					if (status.optString("error").contains("Invalid or expired support code"))
						message = "The support code is invalid, expired or already used. Ask your agent for a new code.";
					else if (status.optString("error").contains("Too many support code attempts"))
						message = "Too many support code attempts. Wait 15 minutes and ask your agent for a new code.";
					else
						message = "Remote support could not connect. End this session and try again. Share diagnostics with your support agent if the problem continues.";
					break;
				default:
					message = "Support is off. Connect Support requests a temporary secure connection. No additional app or account is required.";
					break;
			}
			// Session fields come from the file only while the process is running; otherwise they
			// are empty or zero. When the process is not running, controller packages report no
			// supportId, and other packages call supportId, which may create and save one.
			return new JSONObject()
				.put("platform", "android")
				.put("transport", "managed")
				.put("installed", new File(context.getApplicationInfo().nativeLibraryDir, "libdisplayhub-support.so").isFile())
				.put("state", state)
				.put("connected", healthy)
				.put("pending", starting || running && !healthy)
				.put("supportId", running ? status.optString("supportId") : context.getPackageName().endsWith(".controller") ? "" : supportId(context))
				.put("approvalCode", running && "awaiting_approval".equals(state) ? status.optString("approvalCode") : "")
				.put("enrollmentVerified", healthy)
				.put("message", message)
				.put("expiresAt", running ? status.optLong("expiresAt") : 0L)
				.put("routeCount", healthy ? status.optInt("routeCount") : 0)
				.put("lastSupportContactAt", running ? status.optLong("lastSupportContactAt") : 0L);
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Records every network interface in a JSON array and publishes it to output. The data is
	 * first written to a .tmp file beside output and then renamed into place, so a reader never
	 * sees a half-written file.
	 */
	public static void writeNetworkState(final File output) throws IOException, JSONException {
		final JSONArray interfaces = new JSONArray();
		for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			// Bit flags: 1 up, 4 loopback, 8 point-to-point, 16 multicast
			final int flags = (networkInterface.isUp() ? 1 : 0) | (networkInterface.isLoopback() ? 4 : 0)
				| (networkInterface.isPointToPoint() ? 8 : 0) | (networkInterface.supportsMulticast() ? 16 : 0);
			final JSONObject interfaceState = new JSONObject()
				.put("name", networkInterface.getName()).put("index", networkInterface.getIndex())
				.put("mtu", networkInterface.getMTU()).put("flags", flags);
			final JSONArray addresses = new JSONArray();
			for (final InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
				final String host = address.getAddress().getHostAddress();
				if (host == null)
					throw new IllegalArgumentException("Required value was null.");
				// Strip the IPv6 scope suffix ('%')
				final int separator = host.indexOf(37);
				// A scoped IPv6 host keeps only the part before the sign, and the prefix length is
				// then appended after a slash.
				final String cleanHost = separator == -1 ? host : host.substring(0, separator);
				addresses.put(cleanHost + "/" + address.getNetworkPrefixLength());
			}
			interfaceState.put("addresses", addresses);
			interfaces.put(interfaceState);
		}
		final File temporary = new File(output.getParentFile(), output.getName() + ".tmp");
		Files.write(temporary.toPath(), interfaces.toString().getBytes(StandardCharsets.UTF_8));
		if (!temporary.renameTo(output)) throw new IllegalStateException("Could not publish Android network state");
	}

	/**
	 * Logs the failure and stores its message, or its toString when there is no message. status
	 * reports this as an error until start clears it on the next connect.
	 */
	public static void saveError(final Context context, final Exception ex) {
		Logger.instance.log("Managed support failed: " + ex);
		context.getSharedPreferences("support", Context.MODE_PRIVATE).edit()
				.putString("error", ex.getMessage() == null ? ex.toString() : ex.getMessage()).apply();
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable, checked or not, leaves
		// this method unchanged. The RuntimeException return type lets callers write throw
		// rethrow(...), which marks that path as ending.
		throw (T) thrown;
	}
}
