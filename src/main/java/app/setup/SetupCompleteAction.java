package app.setup;

import us.talravio.controller.SetupActivity;

public final class SetupCompleteAction implements convert.Action {
    public final android.content.SharedPreferences preferences;
    public final SetupActivity activity;

    public SetupCompleteAction(android.content.SharedPreferences preferences, SetupActivity activity) {
        super();
        this.preferences = preferences;
        this.activity = activity;
    }

    @Override public final void run() {
        // The flag is set before finishing, so anything reading preferences after this screen
        // closes sees setup as complete.
        preferences.edit().putBoolean("setup_complete", true).apply();
        this.activity.finish();
    }
}
