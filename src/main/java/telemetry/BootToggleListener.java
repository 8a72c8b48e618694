/*
 * Saves the boot toggle's checked state under the start_on_boot preference each time it changes,
 * using the asynchronous apply.
 */
package telemetry;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

public final class BootToggleListener implements CompoundButton.OnCheckedChangeListener {
  public final SharedPreferences preferences;

  public BootToggleListener(SharedPreferences preferences) {
    this.preferences = preferences;
  }

  @Override
  public void onCheckedChanged(CompoundButton ignored, boolean enabled) {
    preferences
        .edit()
        .putBoolean("start_on_boot", enabled)
        .apply();
  }
}
