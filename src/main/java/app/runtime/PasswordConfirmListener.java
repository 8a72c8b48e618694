package app.runtime;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import app.support.UpdateManager;

public final class PasswordConfirmListener implements View.OnClickListener {
    public final EditText passwordInput;
    public final DirectUpdateButton button;
    public final AlertDialog dialog;

    public PasswordConfirmListener(AlertDialog dialog, EditText input, DirectUpdateButton button) {
        this.passwordInput = input;
        this.button = button;
        this.dialog = dialog;
    }

    /**
     * Clears the field at once, so the password never stays in the widget, even when starting
     * fails. The dialog is dismissed only on success. Argument errors show on the
     * field so the user can retry.
     */
    @Override
    public final void onClick(View view) {
        passwordInput.getText().clear();
        try {
            UpdateManager.queueDownload(button.getContext());
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            passwordInput.setError(e.getMessage());
        } catch (IllegalStateException error) {
            button.showError(error);
        }
    }
}
