package app.setup;

import java.net.InterfaceAddress;

import roles.RoleHelper;
import us.talravio.controller.SetupActivity;
import util.AndroidUtils;

/** Setup screen actions selected by {@code step}, and the IPv4 netmask octet converter. */
public final class SetupStep implements convert.Action, convert.Converter {
    /**
     * Step 0 handles notifications, 1 battery optimization, and 2 the home role, and anything else
     * opens security settings. run needs target to be a SetupActivity, while convert needs an
     * InterfaceAddress.
     */
    public final int step;
    public final Object target;

    public SetupStep(int step, Object target) {
        super();
        this.step = step;
        this.target = target;
    }

    @Override public void run() {
        SetupActivity activity = (SetupActivity) target;
        switch (step) {
            case 0: {
                // Once permission is granted or the prompt was shown before, later taps open the
                // app's notification settings instead of asking again.
                if (activity.checkSelfPermission(
                            android.Manifest.permission.POST_NOTIFICATIONS)
                            == android.content.pm.PackageManager.PERMISSION_GRANTED
                        || activity.getPreferences(android.content.Context.MODE_PRIVATE)
                            .getBoolean("asked_notifications", false)) {
                    activity.startActivity(
                        new android.content.Intent(
                            android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE,
                                activity.getPackageName()));
                } else {
                    // The flag is saved before the request, so even a dismissed prompt sends the
                    // next tap to settings.
                    activity.getPreferences(android.content.Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("asked_notifications", true)
                        .apply();
                    activity.requestPermissions(
                        new String[] {android.Manifest.permission.POST_NOTIFICATIONS},
                        1);
                }
                return;
            }
            case 1: {
                AndroidUtils.openSettings(activity,
                    android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                return;
            }
            case 2: {
                // RoleManager exists only from API 29. Older devices always fall through to home
                // settings.
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    android.app.role.RoleManager roleManager =
                        activity.getSystemService(android.app.role.RoleManager.class);
                    if (roleManager != null && RoleHelper.isRoleAvailable(roleManager)
                            && !RoleHelper.isRoleHeld(roleManager)) {
                        activity.startActivityForResult(RoleHelper.createRequestRoleIntent(roleManager),
                            2);
                        return;
                    }
                }
                // Also reached when the role is unavailable or already held.
                AndroidUtils.openSettings(activity, android.provider.Settings.ACTION_HOME_SETTINGS);
                return;
            }
            default: {
                AndroidUtils.openSettings(
                    activity, android.provider.Settings.ACTION_SECURITY_SETTINGS);
                return;
            }
        }
    }

    /**
     * value is the octet index, 0 to 3, and the result is that netmask octet in decimal.
     */
    @Override public String convert(Object value) {
        InterfaceAddress interfaceAddress = (InterfaceAddress) target;
        int octetIndex = ((Integer) value).intValue();
        // Prefix bits that fall into this octet, clamped to 0..8.
        int bits = interfaceAddress.getNetworkPrefixLength() - octetIndex * 8;
        if (bits < 0) {
            bits = 0;
        } else if (bits > 8) {
            bits = 8;
        }
        // For example, prefix 20 gives octet 2 with 4 bits, and 255 << 4 masked to 0xff is 240.
        // Octet 3 gets 0 bits, giving 0.
        return String.valueOf(0xff & 255 << 8 - bits);
    }
}
