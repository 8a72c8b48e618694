package app.support;

import convert.Action;
import logging.Logger;
import us.talravio.controller.MainActivity;
import us.talravio.controller.SetupActivity;
import util.AndroidUtils;

/** Click handler shared by several buttons; {@code action} selects what a click does. */
public final class ActionClickListener implements android.view.View.OnClickListener {
    /**
     * Codes 0 to 4 select the fixed cases below, and any other value runs target as an Action. For
     * codes 0 to 4, target must be a MainActivity or the cast throws ClassCastException.
     */
    public final int action;
    public final Object target;

    public ActionClickListener(int action, Object target) {
        super();
        this.action = action;
        this.target = target;
    }

    @Override public final void onClick(android.view.View view) {
        switch (action) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                activity.startActivity(new android.content.Intent(activity,
                    us.talravio.android.SupportActivity.class));
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                // Store builds always go to the store page. Otherwise, an update that needs
                // approval opens the install screen, and anything else is queued for download
                // here.
                if (UpdateManager.playStoreBuild) {
                    activity.startActivity(
                        new android.content.Intent(
                            android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse(UpdateManager.getStoreUrl())));
                } else if (UpdateManager.getUpdateStatus(activity).optBoolean("approval_required")) {
                    activity.startActivity(
                        new android.content.Intent(
                            activity, us.talravio.android.InstallUpdateActivity.class));
                } else {
                    try {
                        UpdateManager.queueDownload(activity);
                    } catch (IllegalStateException exception) {
                        android.widget.Toast.makeText(
                            activity, exception.getMessage(), android.widget.Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                try {
                    activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://vendor.example/")));
                } catch (android.content.ActivityNotFoundException exception) {
                    Logger.instance.log(
                        "Website not opened (https://vendor.example/): " + exception);
                    android.widget.Toast.makeText(activity,
                        "No browser available. Open https://vendor.example/ on another device.",
                        android.widget.Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) target;
                java.util.List<String> visibleAddresses = AndroidUtils.getVisibleIPv4Addresses();
                // First address that SupportManager does not flag; loopback if there is none.
                String address = null;
                for (java.util.Iterator<String> addresses = visibleAddresses.iterator();
                        addresses.hasNext();) {
                    String candidate = addresses.next();
                    if (!SupportManager.isCarrierNatAddress(candidate)) {
                        address = candidate;
                        break;
                    }
                }
                // With no usable address the page opens on this device itself. The management port
                // is always 8081.
                String managementHost = address != null ? address : "127.0.0.1";
                activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("http://" + managementHost + ":8081/")));
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) target;
                activity.startActivity(new android.content.Intent(activity, SetupActivity.class));
                return;
            }
            default: {
                ((Action) target).run();
                return;
            }
        }
    }
}
