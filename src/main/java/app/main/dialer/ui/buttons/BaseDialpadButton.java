package app.main.dialer.ui.buttons;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import unique.packagename.widget.Button;

/**
 * Dialpad key that edits the number view it is bound to: a key with text adds its text, a key
 * without (backspace) removes the last character.
 */
public class BaseDialpadButton extends Button {

	public boolean buttonDown;
	public TextView digitsView;

	public BaseDialpadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextView(TextView digitsView) {
		this.digitsView = digitsView;
	}

	@Override
	public void setButtonDown(boolean isDown) {
		buttonDown = isDown;
		super.setButtonDown(isDown);
	}

	/** The text this key adds to the number, null for a key that deletes. */
	public String getKeyText() {
		return null;
	}

	@Override
	public void onPress() {
		super.onPress();
		handleKeyPress();
	}

	public void handleKeyPress() {
		if (digitsView == null) {
			return;
		}
		Editable number = new SpannableStringBuilder(digitsView.getText());
		String keyText = getKeyText();
		if (keyText != null) {
			number.append(keyText);
		} else if (number.length() > 0) {
			number.delete(number.length() - 1, number.length());
		}
		digitsView.setText(number);
	}
}
