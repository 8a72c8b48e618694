/*
 * A Button that collects a download password in an AlertDialog and reports failures to start the
 * update through the logger and a long toast. showPasswordDialog builds the field, wraps it in the
 * dialog, hands the field to a dismiss listener and a show listener, then shows the dialog.
 * showError is the path PasswordConfirmListener takes on IllegalStateException.
 */
package app.runtime;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import logging.Logger;

public final class DirectUpdateButton extends Button {
    public String label;
    
    public DirectUpdateButton(Context context) {
        super(context);
    }

    public final void showError(RuntimeException error) {
        Logger.instance.log("Could not start update: " + error.getMessage());
        Toast.makeText(this.getContext(), error.getMessage(), Toast.LENGTH_LONG)
                .show();
    }

    public final void showPasswordDialog() {
        EditText input = new EditText(this.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint("Download password");
        // Saved state and autofill are turned off so the typed password is not kept by the view or
        // offered to autofill services.
        input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        AlertDialog dialog = (new AlertDialog.Builder(this.getContext())
                .setTitle("Download Direct update")
                .setMessage("Enter the download password. It is not saved on this device.")
                .setView(input)
                .setPositiveButton("Download", null)
                .setNegativeButton("Cancel", null))
                .create();
        dialog.setOnDismissListener(new ClearTextOnDismissListener(input));
        dialog.setOnShowListener(new ButtonBindingShowListener(dialog, input, this));

        dialog.show();
    }
}
