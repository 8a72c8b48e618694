/*
 * Builds a vertical support panel row in one of two shapes. The first is a small grey label above
 * a selectable monospace value in a dark box with a rounded border. The second is a
 * SupportStatusView followed by a button that opens the support screen through
 * SupportActionClickListener mode 0. setValue fills the first shape and shows or hides the row by
 * its text.
 */
package app.runtime;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import us.talravio.controller.MainActivity;

public final class SupportFieldView extends LinearLayout {
	/**
	 * Holds a TextView when built with the label constructor and a SupportStatusView when built
	 * with the activity constructor.
	 */
	public final View valueView;
	public SupportFieldView(final Activity context, final String label) {
		super(context);
		final TextView value = new TextView(context);
		value.setTextSize(16);
		value.setTypeface(Typeface.MONOSPACE);
		value.setTextColor(0xFFF9FAFB);
		value.setPadding(24, 16, 24, 16);
		value.setTextIsSelectable(true);
		final GradientDrawable background = new GradientDrawable();
		background.setColor(0xFF111827);
		background.setCornerRadius(8);
		background.setStroke(2, 0xFF374151);
		value.setBackground(background);
		valueView = value;
		setOrientation(VERTICAL);
		setPadding(0, 12, 0, 12);
		final TextView labelView = new TextView(context);
		labelView.setText(label);
		labelView.setTextSize(12);
		labelView.setTextColor(0xFF9CA3AF);
		labelView.setPadding(0, 0, 0, 8);
		addView(labelView);
		addView(valueView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	public void setValue(final String value) {
		// Precondition: the row was built with the label constructor. Otherwise valueView is not a
		// TextView and this cast throws ClassCastException.
		final TextView field = (TextView) valueView;
		// An empty value removes the whole row from layout with GONE rather than INVISIBLE, so an
		// empty approval code leaves no gap. A null value throws on length().
		setVisibility(value.length() == 0 ? GONE : VISIBLE);
		// setText is skipped when the text is unchanged, so repeated identical updates leave the
		// displayed text untouched.
		if (!field.getText().toString().equals(value))
			field.setText(value);
	}
	public SupportFieldView(final MainActivity activity) {
		super(activity);
		valueView = new SupportStatusView(activity);
		setOrientation(VERTICAL);
		addView(valueView);
		final Button button = new Button(activity);
		button.setText("Support details / End Session");
		// Mode 0 casts its activity to MainActivity, and this constructor's parameter type ensures
		// that cast holds.
		button.setOnClickListener(new SupportActionClickListener(0, activity));
		addView(button);
	}
}
