/*
 * Shows the remote support dialog with the current session details from SupportManager. A refresh
 * task runs on the main looper only while the activity is resumed. The dialog, its button and
 * cancel listeners and the refresh task all keep a reference to this activity.
 */
package us.talravio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.support.SupportCancelListener;
import app.support.SupportDetailsView;
import app.support.SupportDialogClickListener;
import app.support.SupportManager;
import app.support.SupportRefreshTask;

public final class SupportActivity extends Activity {
	@Override public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sessionView = new SupportDetailsView(this);
		// The view is filled once here with the current status, and later updates come from the
		// refresh task.
		sessionView.applyDetails(SupportManager.instance.getStatus(SupportActivity.this));
		dialog = new AlertDialog.Builder(this).setTitle("TalraVio remote support").setView(sessionView).
			setPositiveButton("End Session", new SupportDialogClickListener(SupportActivity.this, 0)).
			setNegativeButton("Close", new SupportDialogClickListener(SupportActivity.this, 1)).
			setOnCancelListener(new SupportCancelListener(SupportActivity.this)).
			show();
	}
	@Override public final void onDestroy() {
		// Dismissed so its window does not outlive the activity, for example on a rotation.
		dialog.dismiss();
		super.onDestroy();
	}
	@Override public final void onPause() {
		// Removing pending runs on pause keeps the task from updating the view while the activity
		// is in the background.
		handler.removeCallbacks(refreshTask);
		super.onPause();
	}
	@Override public final void onResume() {
		super.onResume();
		// Posting the task on resume runs a refresh at once each time the activity comes back to
		// the foreground.
		handler.post(refreshTask);
	}
	public final static int DEFAULT_MODE = 0;
	/** support dialog shown from onCreate. */
	public AlertDialog dialog;
	/** details view. */
	public SupportDetailsView sessionView;
	/** update handler. */
	public final Handler handler = new Handler(Looper.getMainLooper());
	/** refresh task posted on the main thread. */
	public final SupportRefreshTask refreshTask = new SupportRefreshTask(this, 0);
}
