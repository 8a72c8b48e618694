/*
 * Builds the controller home screen in code: a logo, a title, a status line and buttons whose
 * clicks go to ActionClickListener instances with different mode numbers. Each creation starts
 * ControllerService. On a fresh creation, while setup_complete is not yet saved, SetupActivity
 * opens on top. refreshTask runs on the main-thread handler only while the activity is resumed,
 * and applyFullscreen applies the saved fullscreen preference to the window.
 */
package us.talravio.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import common.DeviceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.support.ActionButton;
import app.support.ActionClickListener;
import app.support.InfoRow;
import app.support.SupportRefreshTask;

public class MainActivity extends Activity {
    public static final int INITIAL_STATE = 0;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The task holds this activity, is posted on resume and is removed on pause, so any pending
     * run is cancelled while the screen is not in front.
     */
    public final SupportRefreshTask refreshTask = new SupportRefreshTask(this, 1);

    public InfoRow supportButton;
    public TextView statusView;
    public ActionButton updateButton;
    /**
     * The LAN addresses shown in the status text, set by refreshTask.
     */
    public List<String> addresses = new ArrayList<>();

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);

        var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // This padding and the logo size below are raw pixels, not density-independent units.
        root.setPadding(32, 32, 32, 32);
        root.setBackgroundColor(0xff0f172a);

        var logo = new ImageView(this);
        // An unreadable logo asset rethrows the IOException unchecked, so onCreate fails instead
        // of showing the screen without a logo.
        try (var asset = getAssets().open("logo.png")) {
            logo.setImageBitmap(BitmapFactory.decodeStream(asset));
        } catch (IOException exception) {
            throw sneakyThrow(exception);
        }
        logo.setAdjustViewBounds(true);
        logo.setContentDescription("TalraVio");
        root.addView(logo, new LinearLayout.LayoutParams(320, 100));

        var title = new TextView(this);
        title.setText("TalraVio Controller");
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(0xffffffff);
        root.addView(title);

        statusView = new TextView(this);
        statusView.setTextSize(18);
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextColor(0xffffffff);
        root.addView(statusView);

        var open = new Button(this);
        open.setText("Open Controller");
        open.setOnClickListener(new ActionClickListener(3, this));
        root.addView(open);

        updateButton = new ActionButton(this);
        // With GONE the button takes no space until it is made visible.
        updateButton.setVisibility(View.GONE);
        updateButton.setOnClickListener(new ActionClickListener(1, this));
        root.addView(updateButton);

        supportButton = new InfoRow(this);
        root.addView(supportButton);

        var setup = new Button(this);
        setup.setText("Device setup");
        setup.setOnClickListener(new ActionClickListener(4, this));
        root.addView(setup);

        var about = new ActionButton(this, null, android.R.attr.borderlessButtonStyle);
        about.setText("More about TalraVio");
        about.setAllCaps(false);
        about.setTextSize(13);
        about.setTextColor(0xff5eead4);
        about.setOnClickListener(new ActionClickListener(2, this));
        root.addView(about);

        var scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xff0f172a);
        scroll.addView(root);
        setContentView(scroll);
        DeviceUtils.applyWindowInsets(this, scroll, false);
        // This runs on every creation, including recreation after rotation, and ControllerService
        // returns early once it is already set up.
        startForegroundService(new Intent(this, ControllerService.class));
        var preferences = getSharedPreferences("controller", MODE_PRIVATE);
        // state is null only on a fresh creation, so an activity recreated after a configuration
        // change does not open setup again.
        if (state == null && !preferences.getBoolean("setup_complete", false)) startActivity(new Intent(this, SetupActivity.class));
    }

    @Override
    public final void onPause() {
        handler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        handler.post(refreshTask);
    }

    /**
     * Hides the system bars while the saved fullscreen preference is set, and shows them otherwise.
     */
    @SuppressWarnings("deprecation")
    public final void applyFullscreen() {
        boolean fullscreen = getSharedPreferences("controller", MODE_PRIVATE).getBoolean("fullscreen", false);
        // Passing 0 clears any hide flags set earlier when the preference is off.
        getWindow().getDecorView().setSystemUiVisibility(fullscreen
            ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0);
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to a type variable is not checked at runtime, so the original checked exception
        // propagates unchanged. The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
