/*
 * Shows a scrolling page of setup instructions, each followed by a button that runs a SetupStep or
 * the SetupCompleteAction through ActionClickListener. A checkbox is bound to the start_on_boot
 * preference. The notification settings button appears only from API 33, and the finish action
 * gets the same controller preferences that MainActivity reads for setup_complete.
 */
package us.talravio.controller;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import convert.Action;

import app.support.ActionClickListener;

import app.setup.BootToggleListener;
import app.setup.SetupCompleteAction;
import app.setup.SetupStep;

import common.DeviceUtils;

public final class SetupActivity extends Activity {
    public static final int REQUEST = 0;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        var scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xffffffff);
        scroll.addView(root);
        setContentView(scroll);
        DeviceUtils.applyWindowInsets(this, scroll, true);
        var preferences = getSharedPreferences("controller", MODE_PRIVATE);
        addText(root, this, "TalraVio Controller setup\n\nThe Controller runs in the background. Allow notifications for service and update notices.");
        // Notifications need a runtime permission from API 33, so older versions skip this button.
        if (Build.VERSION.SDK_INT >= 33) addButton(root, this, "Notification settings", new SetupStep(0, this));
        addText(root, this, "\nAllow background operation. If your device has a separate Autostart setting, enable it for TalraVio Controller.");
        addButton(root, this, "Background operation settings", new SetupStep(1, this));
        var bootService = new CheckBox(this);
        bootService.setText("Start Controller service at boot");
        // The default is true, as in StartupReceiver, so a preference that was never set means
        // start at boot.
        bootService.setChecked(preferences.getBoolean("start_on_boot", true));
        bootService.setOnCheckedChangeListener(new BootToggleListener(preferences));
        root.addView(bootService);
        addText(root, this, "\nKeep Start Controller service at boot enabled for headless operation. To also show the Controller screen when Android opens Home, make Controller the default Home app. If you choose another Home app later, the boot service preference still applies.");
        addButton(root, this, "Set Controller as Home app", new SetupStep(2, this));
        addText(root, this, "\nFor unattended startup on a physically secured dedicated device only, if your site permits it, open Screen lock settings, enter your current credential, and choose None (not Swipe). This removes screen-lock protection. The app cannot bypass a required lock.");
        addButton(root, this, "Screen lock settings", new SetupStep(3, this));
        addText(root, this, "\nFinish setup, then restart without touching the screen and verify the dashboard from another device on your private network.");
        addButton(root, this, "Finish setup", new SetupCompleteAction(preferences, this));
    }

    /**
     * Adds a text block at 18 sp, with the activity as the view's context.
     */
    public static final void addText(LinearLayout root, SetupActivity activity, String text) {
        var view = new TextView(activity);
        view.setText(text);
        view.setTextSize(18);
        root.addView(view);
    }

    /**
     * Wraps the action in ActionClickListener mode 5, so every setup button takes the same click
     * path.
     */
    public static final void addButton(LinearLayout root, SetupActivity activity, String label, Action action) {
        var button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(new ActionClickListener(5, action));
        root.addView(button);
    }
}
