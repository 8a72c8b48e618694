/*
 * Decides what an update button click does, based on the current update status. In order, it opens
 * the store page for playStoreBuild builds, opens InstallUpdateActivity when approval is required,
 * asks for a password for the encoder_test distribution, and otherwise queues the download.
 */
package app.runtime;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;

import app.support.UpdateManager;
import us.talravio.android.InstallUpdateActivity;
import us.talravio.controller.MainActivity;

public final class UpdateCheckClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final DirectUpdateButton dialogHelper;
	public UpdateCheckClickListener(MainActivity activity, DirectUpdateButton dialogHelper) { this.activity = activity; this.dialogHelper = dialogHelper; }
	@Override
	public void onClick(View clickedView) {
		try {
			// The status is fetched before the store check, so a failure here is shown even on
			// store builds.
			JSONObject update = UpdateManager.getUpdateStatus(activity);
			if (UpdateManager.playStoreBuild)
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UpdateManager.getStoreUrl())));
			else if (update.optBoolean("approval_required"))
				activity.startActivity(new Intent(activity, InstallUpdateActivity.class));
			else if ("encoder_test".equals(update.optString("distribution")))
				dialogHelper.showPasswordDialog();
			else
				UpdateManager.queueDownload(activity);
		}
		catch (IllegalArgumentException ex) { dialogHelper.showError(ex); }
		catch (IllegalStateException ex) { dialogHelper.showError(ex); }
		catch (ActivityNotFoundException ex) { dialogHelper.showError(ex); }
		catch (SecurityException ex) { dialogHelper.showError(ex); }
	}
}
