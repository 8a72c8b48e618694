/*
 * Handles a support dialog button. Mode 0 asks the support manager to disconnect the session and
 * then closes the activity, and any other mode only closes it.
 */
package app.runtime;

import android.content.DialogInterface;

import us.talravio.android.SupportActivity;

public final class SupportDialogClickListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final SupportActivity activity;
	public SupportDialogClickListener(final SupportActivity activity, final int mode) {
		this.mode = mode;
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (mode) {
			case 0:
				// The index of the pressed button is ignored. Only the mode fixed at construction
				// picks the branch.
				app.support.SupportManager.instance.controlSession(activity, "disconnect", null);
				activity.finish();
				break;
			default:
				activity.finish();
				break;
		}
	}
}
