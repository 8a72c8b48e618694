/*
 * Drives the setup checklist and the about link by finding buttons by their label and clicking
 * them, then reading what Robolectric recorded: started intents, permission requests, preference
 * writes, toasts and the log. find searches the view tree, and tap clicks what it finds and takes
 * the next started activity, so each tap consumes its own intent before the next one.
 */
package us.talravio.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import logging.Logger;

/** Setup checklist and about link, through the real screens' buttons. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * Depth-first, in child order: returns the first TextView (buttons and checkboxes included)
     * whose text equals the label, or null when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Intent tap(Activity activity, String text) {
        // A missing label makes find return null and this click throw, failing the test at that
        // step.
        find(activity.getWindow().getDecorView(), text).performClick();
        // Null when the click started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void everySetupButtonDoesItsStepAndFinishEndsSetup() {
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        SharedPreferences preferences = activity.getSharedPreferences("controller", Context.MODE_PRIVATE);

        // The first tap only asks for the notification permission and records that it asked, in
        // the activity's own preferences; the second tap, with the request already made, opens the
        // app's notification settings.
        tap(activity, "Notification settings");
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("asked_notifications", false));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, shadow.getLastRequestedPermission().requestedPermissions);
        Intent notifications = tap(activity, "Notification settings");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("us.talravio.controller", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, tap(activity, "Background operation settings").getAction());
        assertEquals(Settings.ACTION_HOME_SETTINGS, tap(activity, "Set Controller as Home app").getAction());
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, tap(activity, "Screen lock settings").getAction());

        // The checkbox starts checked; reading with a default of true after the click shows that a
        // false was written to the controller preferences.
        CheckBox boot = (CheckBox) find(activity.getWindow().getDecorView(), "Start Controller service at boot");
        assertTrue(boot.isChecked());
        boot.performClick();
        assertFalse(preferences.getBoolean("start_on_boot", true));

        // Finishing sets setup_complete and closes the screen; a main screen built afterwards
        // starts no other activity.
        assertFalse(preferences.getBoolean("setup_complete", false));
        tap(activity, "Finish setup");
        assertTrue(preferences.getBoolean("setup_complete", false));
        assertTrue(activity.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void permissionAndHomeRoleBranches() {
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // With the permission already granted, the button goes straight to settings: no request
        // and no asked flag.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, tap(activity, "Notification settings").getAction());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("asked_notifications", false));

        RoleManager roles = activity.getSystemService(RoleManager.class);
        // When the home role is available but not held, the button asks for it with
        // startActivityForResult and request code 2; once the role is held, the button falls back
        // to the home settings screen.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_HOME);
        find(activity.getWindow().getDecorView(), "Set Controller as Home app").performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());
        assertEquals(RoleManager.ROLE_HOME, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
        assertEquals(2, request.requestCode);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_HOME);
        assertEquals(Settings.ACTION_HOME_SETTINGS, tap(activity, "Set Controller as Home app").getAction());
    }

    @Test
    public void aboutLinkOpensVendorPageOrToastsWithoutBrowser() throws Exception {
        // With setup_complete set, the main screen starts nothing on its own, as checked above, so
        // the next started activity is the link's.
        RuntimeEnvironment.getApplication().getSharedPreferences("controller", Context.MODE_PRIVATE).edit().putBoolean("setup_complete", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent about = tap(activity, "More about TalraVio");
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals("https://vendor.example/", about.getDataString());

        // checkActivities(true) makes starting an intent that no activity resolves fail, as on a
        // device without a browser; the screen then starts nothing, shows a toast and writes a log
        // line.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(tap(activity, "More about TalraVio"));
        assertEquals("No browser available. Open https://vendor.example/ on another device.", ShadowToast.getTextOfLatestToast());
        assertTrue(Files.readString(Logger.logFile.toPath()).contains("Website not opened (https://vendor.example/)"));
    }
}
