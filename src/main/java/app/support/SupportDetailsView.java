package app.support;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;

public final class SupportDetailsView extends LinearLayout {
    public final InfoRow supportIdRow;
    public final InfoRow approvalRow;
    public final TextView messageView;

    public SupportDetailsView(Activity activity) {
        super(activity);
        this.supportIdRow = new InfoRow(activity, "Support ID");
        this.approvalRow = new InfoRow(activity, "Approval code");
        TextView view = new TextView(activity);
        view.setTextSize(14f);
        view.setTextColor(0xFFE5E7EB);
        view.setPadding(0, 12, 0, 12);
        this.messageView = view;
        setOrientation(VERTICAL);
        setPadding(24, 16, 24, 16);
        setBackgroundColor(0xFF0F172A);
        addView(supportIdRow);
        addView(approvalRow);
        addView(view);
    }

    /**
     * A missing supportId or approvalCode becomes an empty string and hides that row. A missing
     * message throws JSONException, which is rethrown unchecked.
     */
    public final void applyDetails(org.json.JSONObject details) {
        try {
            supportIdRow.setValue(details.optString("supportId"));
            approvalRow.setValue(details.optString("approvalCode"));
            messageView.setText(details.getString("message"));
        } catch (JSONException exception) {
            throw sneakyThrow(exception);
        }
    }

    /** Rethrows a checked exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call, so no throws clause is needed. The erased
        // cast passes the original exception out unchanged.
        throw (T) thrown;
    }
}
