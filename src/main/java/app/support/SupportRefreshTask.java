/*
 * Runs a refresh that reposts itself on an activity's handler. In mode 0 it copies SupportManager
 * status into the support activity's session view every second. In any other mode it updates the
 * main activity's update button, support row and address list every two seconds. Because each run
 * posts itself again, a single post starts an ongoing loop.
 */
package app.support;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;

import app.collections.ListJoiner;
import app.io.IoUtils;
import us.talravio.android.SupportActivity;
import us.talravio.controller.ControllerService;
import us.talravio.controller.MainActivity;

/** Periodically refreshes the support details, or the controller's update, support and address views. */
public final class SupportRefreshTask implements Runnable {
    /**
     * Cast to SupportActivity or MainActivity according to mode, so a mismatched pairing makes run
     * throw ClassCastException.
     */
    public final Activity activity;
    public final int mode;

    public SupportRefreshTask(final Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                SupportActivity supportActivity = (SupportActivity) activity;
                JSONObject status = SupportManager.instance.getStatus(supportActivity);
                supportActivity.sessionView.applyDetails(status);
                // Reposts itself one second after updating the view.
                supportActivity.handler.postDelayed(this, 1000);
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) activity;
                ActionButton updateButton = mainActivity.updateButton;
                JSONObject updateStatus = UpdateManager.getUpdateStatus(updateButton.getContext());
                boolean approvalRequired = updateStatus.optBoolean("approval_required");
                boolean updateAvailable = updateStatus.optBoolean("updateAvailable");
                boolean updating = updateStatus.optBoolean("updating");
                boolean playStoreBuild = UpdateManager.playStoreBuild;
                // Store builds always show the button. Other builds hide it unless an approval, an
                // update or a download is pending.
                updateButton.setVisibility(!playStoreBuild && !approvalRequired && !updateAvailable && !updating ? View.GONE : View.VISIBLE);
                // Disabled while the update status reports updating.
                updateButton.setEnabled(!updating);
                // Text priority: a store build first, then downloading, then install when approval
                // is required, else download followed by the latest version.
                updateButton.setText(UpdateManager.playStoreBuild ? "Updates in Google Play" : updating ? "Downloading update..." : approvalRequired ? "Install update" : "Download update " + updateStatus.optString("latest"));
                InfoRow supportButton = mainActivity.supportButton;
                JSONObject supportStatus = SupportManager.instance.getStatus(supportButton.getContext());
                // The support row is hidden only in the disconnected state; starting, error and
                // every other state keep it visible.
                supportButton.setVisibility(!"disconnected".equals(supportStatus.optString("state")) ? View.VISIBLE : View.GONE);
                ((SupportDetailsView) supportButton.valueView).applyDetails(supportStatus);
                ArrayList<String> addresses = IoUtils.localAddresses();
                ArrayList<String> shownAddresses = new ArrayList<String>();
                for (String address : addresses) {
                    if (!SupportManager.isCarrierNatAddress(address)) {
                        shownAddresses.add(address);
                    }
                }
                mainActivity.addresses = shownAddresses;
                String joined = ListJoiner.joinToString(shownAddresses, "\n", new AddressLineFormatter());
                // An empty filtered list shows a waiting message instead of blank lines.
                mainActivity.statusView.setText(ControllerService.status + "\n\nhttp://vistacast.example:8081\n\n"
                        + (joined.length() == 0 ? "Waiting for network" : joined)
                        + "\n\nUse the IP address if your network does not support .local names.");
                // Reposts itself two seconds later.
                mainActivity.handler.postDelayed(this, 2000);
                return;
            }
        }
    }
}
