/*
 * Handles clicks on the support activity's dialog. Action 0 asks SupportManager to disconnect and
 * then finishes the activity; any other action only finishes it. The pressed button index is
 * ignored.
 */
package app.support;

import android.content.DialogInterface;

import us.talravio.android.SupportActivity;

/** Action 0 ends the support session before closing the activity; any other action only closes it. */
public final class SupportDialogClickListener implements DialogInterface.OnClickListener {
    public final SupportActivity activity;
    public final int action;

    public SupportDialogClickListener(final SupportActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (action) {
            case 0: {
                // The disconnect is only queued, so the activity closes without waiting for the
                // tunnel to stop; disconnect never reads the null code.
                SupportManager.instance.controlSession(activity, "disconnect", null);
                activity.finish();
                return;
            }
            default: {
                activity.finish();
                return;
            }
        }
    }
}
