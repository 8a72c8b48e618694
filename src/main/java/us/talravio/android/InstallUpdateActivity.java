/*
 * Starts installation of a downloaded update. Store builds open the store page instead. Other
 * builds check cache/updates/update.apk against the pending version code saved in preferences. If
 * needed they ask for permission to install unknown apps, then open the system installer. The
 * activity finishes once the installer returns or after any failure.
 */
package us.talravio.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import app.support.UpdateManager;
import app.text.StringExtensions;

import logging.Logger;

public final class InstallUpdateActivity extends Activity {
	@Override public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity, for example after rotation, does nothing, so the installer or
		// store page is not opened a second time.
		if (savedInstanceState != null) return;
		if (UpdateManager.playStoreBuild) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UpdateManager.getStoreUrl())));
			finish();
			return;
		}
		try {
			File apkFile = new File(new File(getCacheDir(), "updates"), "update.apk");
			// The preferences file is named after the role suffix of the package, and 0 is used
			// when no pending update was recorded.
			UpdateManager.verifyApkPackage(InstallUpdateActivity.this, apkFile,
				getSharedPreferences(StringExtensions.substringAfterLastDot(getPackageName()), MODE_PRIVATE).getInt("pending_update", 0));
			// Without install permission the settings screen for this package opens. The user has
			// to start the update again afterwards.
			if (!getPackageManager().canRequestPackageInstalls()) {
				startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
				finish();
				return;
			}
			// Exposes the APK through the FileProvider authority "<package>.updates". The read
			// grant flag lets the installer open the content URI.
			Uri apkUri = FileProvider.getUriForFile(InstallUpdateActivity.this, getPackageName() + ".updates", apkFile);
			Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive").
				putExtra(Intent.EXTRA_RETURN_RESULT, true).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(intent, REQUEST_INSTALL_PACKAGE);
		} catch (Exception exception) {
			Logger.instance.info("Could not open update installer: " + exception);
			Toast.makeText(this, "Update not opened: " + exception.getMessage(), Toast.LENGTH_LONG).show();
			finish();
		}
	}
	@Override public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes on any result, whether the install went ahead or was cancelled.
		finish();
	}
	/** request code. */
	private final static int REQUEST_INSTALL_PACKAGE = 3;
}
