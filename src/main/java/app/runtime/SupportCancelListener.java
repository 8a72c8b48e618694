/*
 * Finishes the support activity when its dialog is cancelled, so backing out of the dialog also
 * leaves the screen.
 */
package app.runtime;

import android.content.DialogInterface;

import us.talravio.android.SupportActivity;

public final class SupportCancelListener implements DialogInterface.OnCancelListener {
	public final SupportActivity activity;
	public SupportCancelListener(final SupportActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onCancel(final DialogInterface dialog) {
		activity.finish();
	}
}
