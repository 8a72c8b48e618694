/*
 * Runs one setup step, chosen by its action code, when the setup screen invokes it. Code 0 handles
 * the notification permission, code 1 opens the battery-optimisation settings, and code 2 requests
 * a role through RoleHelper or falls back to the home settings. Any other code opens the
 * new-password settings. Each path returns Unit, so it can serve as a Kotlin callback.
 */
package telemetry;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import roles.RoleHelper;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import util.AndroidUtils;

import us.talravio.controller.SetupActivity;

public final class SetupAction implements Function0<Unit> {
  public final int action;
  public final SetupActivity activity;

  public SetupAction(SetupActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public Unit invoke() {
    switch (action) {
      case 0:
        {
          // The flag is saved before the request, so the runtime dialog is offered once. Later taps
          // open the app's notification settings instead.
          if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
              && !activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("asked_notifications", false)) {
            // The flag lives in the activity's private preferences from getPreferences, not in the
            // preferences used elsewhere for setup_complete.
            activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("asked_notifications", true).apply();
            // Request code 1 identifies this permission request in the activity's
            // onRequestPermissionsResult.
            activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
          } else {
            Intent intent =
                new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            activity.startActivity(intent);
          }
          return Unit.INSTANCE;
        }
      case 1:
        {
          AndroidUtils.openSettings(activity, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
          break;
        }
      case 2:
        {
          RoleManager manager;
          // A role is requested only on Android 10 or later, and only when the service exists, the
          // role is available and the role is not already held. Every other case opens the home
          // settings instead.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
              && (manager = activity.getSystemService(RoleManager.class)) != null
              && RoleHelper.isRoleAvailable(manager)
              && !RoleHelper.isRoleHeld(manager)) {
            // Request code 2 identifies the role request's result in the activity's
            // onActivityResult.
            activity.startActivityForResult(RoleHelper.createRequestRoleIntent(manager), 2);
          } else {
            AndroidUtils.openSettings(activity, Settings.ACTION_HOME_SETTINGS);
          }
          return Unit.INSTANCE;
        }
      default:
        {
          AndroidUtils.openSettings(activity, DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
          break;
        }
    }
    return Unit.INSTANCE;
  }
}
