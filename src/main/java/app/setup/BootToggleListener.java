package app.setup;

import android.widget.CompoundButton;

public final class BootToggleListener
        implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final android.content.SharedPreferences preferences;

    public BootToggleListener(android.content.SharedPreferences preferences) {
        super();
        this.preferences = preferences;
    }

    /**
     * Each toggle is saved at once. apply updates the in-memory value immediately and writes to
     * disk later.
     */
    @Override public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        preferences.edit().putBoolean("start_on_boot", checked).apply();
    }
}
