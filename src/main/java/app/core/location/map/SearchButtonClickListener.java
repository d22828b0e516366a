package app.core.location.map;

import android.view.View;

import unique.packagename.features.geolocation.MapActivity;

/**
 * Searches the places around the map's centre for the text of the search field.
 */
public class SearchButtonClickListener implements View.OnClickListener {

	public final MapActivity activity;

	public SearchButtonClickListener(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		String text = activity.searchText.getText().toString().trim();
		if (text.length() == 0) {
			return;
		}
		activity.query = text;
		activity.handler.removeMessages(1);
		activity.handler.obtainMessage(1, text).sendToTarget();
		MapActivity.dismissKeyboard(activity);
	}
}
