/*
 * Fills process-wide static state when the application starts. It sets the diagnostics log file,
 * gives UpdateManager the application context, a role and channel taken from the package name, the
 * installed version and whether this is a store build. It then logs the start and installs a crash
 * handler.
 */
package us.talravio.android;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Objects;

import app.support.CrashLogger;
import app.support.UpdateManager;
import app.text.StringExtensions;

import logging.Logger;

import collections.Lists;

public final class DeviceApplication extends Application {
	@Override public final void onCreate() {
		super.onCreate();
		Logger.logFile = new File(getFilesDir(), "diagnostics.log");
		UpdateManager.appContext = getApplicationContext();
		// The role is the text after the last dot of the package name, so a package ending in
		// ".controller" gives "controller".
		UpdateManager.role = StringExtensions.substringAfterLastDot(getPackageName());
		final List<String> roles = Lists.listOf(new String[]{"encoder", "controller"});
		// Any suffix other than the two listed roles stops startup with an exception.
		if (!roles.contains(UpdateManager.role)) throw new IllegalArgumentException("Failed requirement.");
		// An encoder uses the "management" channel, and a controller uses the "controller"
		// channel.
		UpdateManager.channel = UpdateManager.role.equals("encoder") ? "management" : "controller";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			UpdateManager.installedVersionCode = info.versionCode;
			UpdateManager.currentVersion = info.versionName != null ? info.versionName : "";
			Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
			// It counts as a store build when the manifest meta-data says "play" or when the Play
			// Store package installed the app. A missing meta-data bundle counts as not "play".
			UpdateManager.playStoreBuild = Objects.equals(metaData != null ? metaData.getString("us.talravio.distribution") : null, "play") ||
				Objects.equals(installerPackageName, "com.android.vending");
		} catch (PackageManager.NameNotFoundException exception) {
			// The lookup is of this app's own package, and the exception is thrown on unchanged.
			throw rethrowUnchecked(exception);
		}
		Logger.instance.log(Log.INFO, getPackageName() + " started on Android " + Build.VERSION.RELEASE);
		// CrashLogger receives the previous default handler, so the existing handler is kept in
		// the chain.
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(Thread.getDefaultUncaughtExceptionHandler()));
	}
	/** Rethrows a checked exception without wrapping it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T { throw (T) thrown; }
	public final static int DEFAULT_MODE = 0;
}
