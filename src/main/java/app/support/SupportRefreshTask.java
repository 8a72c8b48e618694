package app.support;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import app.collections.ListJoiner;
import app.io.IoUtils;
import us.talravio.android.SupportActivity;
import us.talravio.controller.ControllerService;
import us.talravio.controller.MainActivity;

/** Periodically refreshes the support details, or the controller's update, support and address views. */
public final class SupportRefreshTask implements Runnable {
    public final Activity activity;
    public final int mode;

    public SupportRefreshTask(final Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * The task reposts itself, every second in mode 0 and every two seconds otherwise. It stops
     * only when it is removed from the handler.
     */
    @Override
    public final void run() {
        int i = mode;
        Activity activity = this.activity;
        switch (i) {
            case 0: {
                SupportManager supportManager = SupportManager.instance;
                // Mode 0 requires a SupportActivity and other modes require a MainActivity; the
                // wrong type throws ClassCastException.
                SupportActivity supportActivity = (SupportActivity) activity;
                JSONObject status = supportManager.getStatus(supportActivity);
                SupportDetailsView supportDetailsView = supportActivity.sessionView;
                supportDetailsView.applyDetails(status);
                supportActivity.handler.postDelayed(this, 1000);
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) activity;
                ActionButton actionButton = mainActivity.updateButton;
                Context appContext = UpdateManager.appContext;
                Context buttonContext = actionButton.getContext();
                JSONObject updateStatus = UpdateManager.getUpdateStatus(buttonContext);
                boolean approvalRequired = updateStatus.optBoolean("approval_required");
                boolean updateAvailable = updateStatus.optBoolean("updateAvailable");
                boolean updating = updateStatus.optBoolean("updating");
                boolean playStoreBuild = UpdateManager.playStoreBuild;
                // 8 is GONE and 0 is VISIBLE. Store builds always show the button. Other builds
                // hide it unless an approval, an update or a download is pending.
                actionButton.setVisibility(!playStoreBuild && !approvalRequired && !updateAvailable && !updating ? 8 : 0);
                actionButton.setEnabled(!updating);
                actionButton.setText(UpdateManager.playStoreBuild ? "Updates in Google Play" : updating ? "Downloading update..." : approvalRequired ? "Install update" : "Download update " + updateStatus.optString("latest"));
                InfoRow infoRow = mainActivity.supportButton;
                SupportManager supportManager = SupportManager.instance;
                Context rowContext = infoRow.getContext();
                JSONObject supportStatus = supportManager.getStatus(rowContext);
                // The support row is hidden only when the state is "disconnected".
                infoRow.setVisibility(!"disconnected".equals(supportStatus.optString("state")) ? 0 : 8);
                ((SupportDetailsView) infoRow.valueView).applyDetails(supportStatus);
                String serviceStatus = ControllerService.status;
                ArrayList<String> addresses = IoUtils.localAddresses();
                ArrayList<String> shownAddresses = new ArrayList<String>();
                for (String address : addresses) {
                    if (!SupportManager.isCarrierNatAddress(address)) {
                        shownAddresses.add(address);
                    }
                }
                mainActivity.addresses = shownAddresses;
                TextView textView = mainActivity.statusView;
                String joined = ListJoiner.joinToString(shownAddresses, "\n", new AddressLineFormatter());
                // An empty list shows "Waiting for network" in place of addresses.
                textView.setText(ControllerService.status + "\n\nhttp://vistacast.example:8081\n\n"
                        + (joined.length() == 0 ? "Waiting for network" : joined)
                        + "\n\nUse the IP address if your network does not support .local names.");
                mainActivity.handler.postDelayed(this, 2000);
                return;
            }
        }
    }
}
