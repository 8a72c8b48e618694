package app.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button subclass with no added behavior. The three-argument constructor passes attributes and
 * style through.
 */
public final class ActionButton extends Button {
    public ActionButton(Context c) {
        super(c);
    }

    public ActionButton(Context c, AttributeSet attrs, int defStyleAttr) {
        super(c, attrs, defStyleAttr);
    }
}
