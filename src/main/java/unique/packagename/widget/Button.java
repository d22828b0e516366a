package unique.packagename.widget;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button whose press is driven by its layout (press on touch down, finishPress on up, release on
 * cancel, performLongPress on a long click). Every press vibrates briefly while a vibrator is set.
 */
public class Button extends AppCompatButton {

	/** Shared by every Button; null turns the key vibration off. */
	public static Vibrator vibrator;
	private static final long VIBRATION_MS = 30;

	public boolean buttonPressed;
	public boolean longPressed;

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setVibrator(Vibrator newVibrator) {
		vibrator = newVibrator;
	}

	public void press() {
		longPressed = false;
		buttonPressed = true;
		setButtonDown(true);
		Vibrator current = vibrator;
		if (current != null) {
			current.vibrate(VIBRATION_MS);
		}
	}

	/** Ends the press without acting on it (cancelled, or taken by a long press). */
	public void release(boolean cancelled) {
		buttonPressed = false;
		setButtonDown(false);
	}

	/** Ends the press and acts on it. */
	public void finishPress() {
		boolean wasPressed = buttonPressed;
		release(false);
		if (wasPressed) {
			onPress();
		}
	}

	/** Acts on a long press; true when the button handled it. */
	public boolean performLongPress() {
		longPressed = true;
		release(false);
		return onLongPress();
	}

	public void setButtonDown(boolean isDown) {
		setPressed(isDown);
		refreshState();
	}

	public void refreshState() {
		refreshDrawableState();
	}

	/** A short press; a plain button acts through its click listener. */
	public void onPress() {
		refreshState();
	}

	/** A plain button has no long press action. */
	public boolean onLongPress() {
		return false;
	}
}
