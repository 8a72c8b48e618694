/*
 * Turns one button click into an action chosen by the mode set at construction. The actions are
 * opening the support screen, opening the website in a browser, toggling fullscreen, opening the
 * local web page on port 8081, opening setup, or running an Action. The activity object is cast
 * again on each click, so only the pairing chosen in the constructor decides whether the click
 * works.
 */
package app.runtime;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import logging.Logger;
import convert.Action;
import us.talravio.android.SupportActivity;
import us.talravio.controller.MainActivity;
import us.talravio.controller.SetupActivity;

/**
 * One listener for several buttons. The mode picks both the action and the type that activity is
 * cast to. Modes 0 to 4 need a MainActivity, and any other value needs an Action. A mismatched pair
 * throws ClassCastException on click.
 */
public final class SupportActionClickListener implements View.OnClickListener {
	public final int mode;
	public final Object activity;
	public SupportActionClickListener(final int mode, final Object activity) {
		this.mode = mode;
		this.activity = activity;
	}
	@Override
	public void onClick(final View view) {
		switch (mode) {
			case 0:
				((MainActivity) activity).startActivity(new Intent((Context) activity, SupportActivity.class));
				break;
			case 1: {
				final MainActivity context = (MainActivity) activity;
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vistacast.example/")));
				}
				catch (ActivityNotFoundException ex) {
					Logger.instance.log("Website not opened (https://vistacast.example/): " + ex);
					Toast.makeText(context, "No browser available. Open https://vistacast.example/ on another device.", Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 2: {
				final MainActivity main = (MainActivity) activity;
				final SharedPreferences preferences = main.getSharedPreferences("controller", Context.MODE_PRIVATE);
				// Flips the stored flag, which reads as false when unset, so the first click turns
				// fullscreen on. apply() updates the in-memory value at once, so any read of the
				// preference inside applyFullscreen already sees the new value.
				preferences.edit().putBoolean("fullscreen", !preferences.getBoolean("fullscreen", false)).apply();
				main.applyFullscreen();
				break;
			}
			case 3: {
				final List<?> addresses = ((MainActivity)activity).addresses;
				// Takes the first known address and casts it to String. An empty list gives null,
				// which falls back to the loopback host, so with no addresses the page opens on
				// this device at port 8081.
				final String first = (String) (addresses.isEmpty() ? null : addresses.get(0));
				String host = first == null ? "127.0.0.1" : first;
				((MainActivity)activity).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + host + ":8081/")));
				break;
			}
			case 4:
				((MainActivity)activity).startActivity(new Intent((Context)activity, SetupActivity.class));
				break;
			default:
				((Action)activity).run();
				break;
		}
	}
}
