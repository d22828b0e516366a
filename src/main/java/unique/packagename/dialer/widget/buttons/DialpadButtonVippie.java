/*
 * A dialpad button that adds nothing to its custom-font base class, because its font hook is
 * empty.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

import app.main.dialer.ui.buttons.CustomFontDialpadButton;

public class DialpadButtonVippie extends CustomFontDialpadButton{

    public DialpadButtonVippie(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after the base constructor, so the empty hook leaves the base class setup
        // unchanged.
        setCustomFont(context);
    }

    private void setCustomFont(Context context) {
        // No custom font is applied.
    }
}
