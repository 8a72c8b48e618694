/*
 * Starts ControllerService after boot unless start_on_boot is false, and after this app is updated
 * whatever that preference says. A start that the system refuses is logged instead of crashing the
 * receiver.
 */
package us.talravio.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public final class StartupReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Arrays.asList(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED).contains(intent.getAction())) return;
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && !context.getSharedPreferences("controller", Context.MODE_PRIVATE).getBoolean("start_on_boot", true)) return;
        try {
            context.startForegroundService(new Intent(context, ControllerService.class));
        } catch (RuntimeException exception) {
            Log.e("TalraVioController", "Open the controller app to resume", exception);
        }
    }
}
