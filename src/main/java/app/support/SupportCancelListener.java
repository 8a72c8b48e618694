/*
 * Finishes the support activity whenever its dialog is cancelled, so cancelling the dialog leaves
 * no activity showing behind it.
 */
package app.support;

import android.content.DialogInterface;

import us.talravio.android.SupportActivity;

/** Closes the support activity when its dialog is cancelled. */
public final class SupportCancelListener implements DialogInterface.OnCancelListener {
    public final SupportActivity activity;

    public SupportCancelListener(final SupportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        activity.finish();
    }
}
