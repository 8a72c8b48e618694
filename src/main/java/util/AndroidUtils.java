package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;

import java.util.List;

import common.DeviceUtils;

public final class AndroidUtils {
	/** Opens the settings screen for action, or the main settings where the device has none. */
	public static void openSettings(Activity activity, String action) {
		try {
			activity.startActivity(new Intent(action));
		} catch (ActivityNotFoundException missing) {
			activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
		}
	}

	public static List<String> getVisibleIPv4Addresses() { return DeviceUtils.ipv4Addresses(); }
}
