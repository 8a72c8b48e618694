/*
 * A final Button subclass whose single constructor passes context, attribute set and default style
 * attribute unchanged to Button.
 */
package app.runtime;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public final class StyledButton extends Button {
    public StyledButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
