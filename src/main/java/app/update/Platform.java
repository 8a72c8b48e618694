package app.update;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stands in for the profile installer library, which is not served: it looks for the app's
 * baseline profile asset and reports what it found.
 */
public final class Platform {
	public static final String PROFILE_ASSET = "dexopt/baseline.prof";
	public static final int defaultFlags = 0;
	public static final int RESULT_PROFILE_FOUND = 1;
	public static final int RESULT_NO_PROFILE = 2;

	public static void schedule(Context context, ResultCallback callback, int flags, boolean force) {
		try (InputStream profile = context.getAssets().open(PROFILE_ASSET)) {
			callback.onResult(RESULT_PROFILE_FOUND, PROFILE_ASSET + " holds " + profile.readAllBytes().length + " bytes (flags " + flags + ", force " + force + ")");
		} catch (IOException missing) {
			callback.onResult(RESULT_NO_PROFILE, "No baseline profile: " + missing.getMessage());
		}
	}
}
