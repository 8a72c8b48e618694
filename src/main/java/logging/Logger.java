package logging;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

/** App log: each line goes to android.util.Log and is appended to logFile once that is set. */
public final class Logger {
	/** diagnostics file; null until the application sets it. */
	public static volatile File logFile;
	public static final Logger instance = new Logger();

	public synchronized void log(int priority, String message) {
		Log.println(priority, "TalraVio", message);
		File file = logFile;
		if (file == null) return;
		try (var output = new FileOutputStream(file, true)) {
			output.write((Instant.now() + " " + priority + " " + message + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException error) {
			Log.w("TalraVio", "Could not write " + file + ": " + error);
		}
	}

	public void log(String message) { log(Log.INFO, message); }

	public void info(String message) { log(Log.INFO, message); }

	public void warn(String message) { log(Log.WARN, message); }
}
