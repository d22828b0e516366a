/*
 * A dialpad backspace key: a short press runs the base class key handling, and a long press
 * empties the digits field.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

import app.main.dialer.ui.buttons.BaseDialpadButton;

public class BackspaceButton extends BaseDialpadButton {

	public BackspaceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setButtonDown(boolean isDown) {
		// Stores the flag without calling the superclass version.
		buttonDown = isDown;
	}

	@Override
	public void refreshState() {
		super.refreshState();
	}

	@Override
	public boolean onLongPress() {
		// Clears all entered digits.
		digitsView.setText(null);
		// Returns true after clearing the field.
		return true;
	}

	@Override
	public void onPress() {
		handleKeyPress();
	}
}
