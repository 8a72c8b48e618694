/*
 * Once the dialog is shown, attaches a PasswordConfirmListener to the dialog's positive button and
 * passes it the dialog, the text field and the update button.
 */
package app.runtime;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class ButtonBindingShowListener implements DialogInterface.OnShowListener {
	public final AlertDialog dialog;
	public final EditText editText;
	public final DirectUpdateButton updateButton;
	public ButtonBindingShowListener(AlertDialog dialog, EditText editText, DirectUpdateButton updateButton){
		this.dialog = dialog;
		this.editText = editText;
		this.updateButton = updateButton;
	}
	@Override
	public void onShow(DialogInterface dialog) {
		// getButton returns null until the dialog is shown, so the binding happens in onShow.
		// Replacing the button's own listener also means the dialog no longer closes by itself on
		// that button.
		this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new PasswordConfirmListener(this.dialog, editText, updateButton));
	}
}
