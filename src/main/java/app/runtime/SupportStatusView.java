/*
 * Shows a support status as a dark panel with a Support ID row, an approval code row and a message
 * line. update fills them from a status JSON such as the one SupportManager.status returns, and
 * rows with empty values are hidden.
 */
package app.runtime;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class SupportStatusView extends LinearLayout {
	public final SupportFieldView supportIdRow;
	public final SupportFieldView approvalCodeRow;
	public final TextView messageView;
	public SupportStatusView(final Activity context) {
		super(context);
		this.supportIdRow = new SupportFieldView(context, "Support ID");
		this.approvalCodeRow = new SupportFieldView(context, "Approval code");
		this.messageView = new TextView(context);
		messageView.setTextSize(14);
		messageView.setTextColor(0xFFE5E7EB);
		messageView.setPadding(0, 12, 0, 12);
		setOrientation(VERTICAL);
		setPadding(24, 16, 24, 16);
		setBackgroundColor(0xFF0F172A);
		addView(supportIdRow);
		addView(approvalCodeRow);
		addView(messageView);
	}
	public final void update(final JSONObject status) {
		try {
			supportIdRow.setValue(status.optString("supportId"));
			approvalCodeRow.setValue(status.optString("approvalCode"));
			// getString throws JSONException when message is absent, and that exception is
			// rethrown unchecked. A missing supportId or approvalCode only hides its row, because
			// optString returns empty text.
			messageView.setText(status.getString("message"));
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// Erasure makes the cast unchecked, so the original exception propagates as it is.
		throw (T) thrown;
	}
}
