/*
 * Sends the boot and package-replaced broadcasts to the app and checks which service start the
 * receiver asks for; started delivers a broadcast and returns the next started service, or null.
 */
package us.talravio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsControllerService() {
        assertEquals(ControllerService.class.getName(), started(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
    }

    @Test
    public void bootOptOutAppliesOnlyToBoot() {
        // The start_on_boot opt-out lives in the controller preferences and blocks only the boot
        // broadcast.
        app.getSharedPreferences("controller", 0).edit().putBoolean("start_on_boot", false).commit();
        assertNull(started(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ControllerService.class.getName(), started(Intent.ACTION_MY_PACKAGE_REPLACED).getComponent().getClassName());
        // The manifest delivers only its two actions; any other reaching the receiver does nothing.
        new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    private Intent started(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        // Broadcasts reach the receiver through the main looper, so the looper is idled before the
        // service is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }
}
