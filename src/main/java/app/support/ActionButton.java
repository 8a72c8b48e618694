package app.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button subclass with no added behavior. The three-argument constructor passes attributes and
 * style through.
 */
public final class ActionButton extends Button {
    public ActionButton(Context context) {
        super(context);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
