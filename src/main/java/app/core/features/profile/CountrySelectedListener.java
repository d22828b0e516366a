package app.core.features.profile;

import android.view.View;
import android.widget.AdapterView;

import unique.packagename.features.profile.DetailsActivity;

/**
 * Remembers the country picked on the details screen; it is saved when the screen closes.
 */
public class CountrySelectedListener implements AdapterView.OnItemSelectedListener {

	public final DetailsActivity activity;

	public CountrySelectedListener(DetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		activity.selectedCountryIndex = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
