package app.main.dialer.ui.buttons;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import core.app.dialer.widget.buttons.DialpadButton;

/**
 * Dialpad digit key drawn in the light sans-serif face.
 */
public class CustomFontDialpadButton extends DialpadButton {

	public CustomFontDialpadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	}
}
