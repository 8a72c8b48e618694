/*
 * Marks setup as complete in the given preferences and then finishes the setup activity. It
 * returns Unit so it can serve as a no-argument Kotlin callback.
 */
package telemetry;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import us.talravio.controller.SetupActivity;

public final class FinishSetupAction implements Function0<Unit> {
  public final SharedPreferences preferences;
  public final SetupActivity activity;

  public FinishSetupAction(SharedPreferences preferences, SetupActivity activity) {
    this.preferences = preferences;
    this.activity = activity;
  }

  @Override
  public Unit invoke() {
    preferences.edit().putBoolean("setup_complete", true).apply();
    activity.finish();
    return Unit.INSTANCE;
  }
}
