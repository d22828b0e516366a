package core.app.dialer.widget.buttons;

import android.content.Context;
import android.media.SoundPool;
import android.util.AttributeSet;

import app.main.dialer.ui.buttons.BaseDialpadButton;

/**
 * Digit key of the dialpad: shows its key with the letters under it, plays its tone, adds its key
 * on a press and its second character (0 gives +) on a long press.
 */
public class DialpadButton extends BaseDialpadButton {

	public String[] characters = new String[0];
	public SoundPool soundPool;
	public int soundIndex;

	public DialpadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCharacters(String[] characters) {
		this.characters = characters;
		StringBuilder label = new StringBuilder();
		if (characters.length > 0) {
			label.append(characters[0]);
		}
		if (characters.length > 1) {
			label.append('\n');
			for (int i = 1; i < characters.length; i++) {
				label.append(characters[i]);
			}
		}
		if (label.length() > 0) {
			setText(label);
		}
	}

	public void setSoundIndex(int soundIndex) {
		this.soundIndex = soundIndex;
	}

	public void setSoundPool(SoundPool soundPool) {
		this.soundPool = soundPool;
	}

	@Override
	public String getKeyText() {
		if (characters.length == 0 || characters[0].length() == 0) {
			return "";
		}
		return characters[0];
	}

	@Override
	public void onPress() {
		SoundPool pool = soundPool;
		if (pool != null && soundIndex != 0) {
			pool.play(soundIndex, 1f, 1f, 0, 0, 1f);
		}
		super.onPress();
	}

	@Override
	public boolean onLongPress() {
		if (characters.length < 2 || digitsView == null) {
			return false;
		}
		digitsView.append(characters[1]);
		return true;
	}
}
