package app.core.location.map;

import android.text.Editable;
import android.text.TextWatcher;

import unique.packagename.features.geolocation.MapActivity;

/**
 * Keeps the typed search text, and searches for it once typing has paused for 700 ms (from three
 * characters on).
 */
public class SearchTextWatcher implements TextWatcher {

	public static final int MIN_LENGTH = 3;

	public final MapActivity activity;

	public SearchTextWatcher(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString().trim();
		activity.query = text;
		activity.handler.removeMessages(1);
		if (text.length() >= MIN_LENGTH) {
			activity.handler.sendMessageDelayed(activity.handler.obtainMessage(1, text), 700);
		}
	}
}
