/*
 * Empties the given text field whenever its dialog is dismissed, so text typed earlier is not kept
 * for the next showing.
 */
package app.runtime;

import android.content.DialogInterface;
import android.widget.EditText;

public final class ClearTextOnDismissListener implements DialogInterface.OnDismissListener {
	public final EditText editText;
	public ClearTextOnDismissListener(EditText editText) {
		this.editText = editText;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		editText.getText().clear();
	}
}
