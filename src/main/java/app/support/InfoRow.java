package app.support;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import us.talravio.controller.MainActivity;

/**
 * A vertical row with a label above a monospace, selectable value box. The second constructor
 * instead holds a support details panel and a button.
 */
public final class InfoRow extends LinearLayout {
    public final View valueView;

    public InfoRow(Activity activity, String label) {
        super(activity);
        TextView view = new TextView(activity);
        view.setTextSize(16f);
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextColor(0xFFF9FAFB);
        view.setPadding(24, 16, 24, 16);
        view.setTextIsSelectable(true);
        android.graphics.drawable.GradientDrawable background =
            new android.graphics.drawable.GradientDrawable();
        background.setColor(0xFF111827);
        background.setCornerRadius(8f);
        background.setStroke(2, 0xFF374151);
        view.setBackground(background);
        this.valueView = view;
        setOrientation(VERTICAL);
        setPadding(0, 12, 0, 12);
        TextView labelView = new TextView(activity);
        labelView.setText(label);
        labelView.setTextSize(12f);
        labelView.setTextColor(0xFF9CA3AF);
        labelView.setPadding(0, 0, 0, 8);
        addView(labelView);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * An empty value hides the whole row. A null value throws NullPointerException.
     */
    public void setValue(String value) {
        // Only valid for rows from the label constructor. Otherwise valueView is a
        // SupportDetailsView and the cast fails.
        TextView view = (TextView) valueView;
        setVisibility(value.length() == 0 ? GONE : VISIBLE);
        // Skips setText when the text is unchanged, so repeated refreshes leave the current text
        // untouched.
        if (!view.getText().toString().equals(value)) {
            view.setText(value);
        }
    }

    /** Variant holding the support details panel and a button that opens the support screen. */
    public InfoRow(MainActivity activity) {
        super(activity);
        this.valueView = new SupportDetailsView(activity);
        setOrientation(VERTICAL);
        addView(valueView);
        Button button = new Button(activity);
        button.setText("Support details / End Session");
        // Action 0 opens the support screen.
        button.setOnClickListener(new ActionClickListener(0, activity));
        addView(button);
    }
}
