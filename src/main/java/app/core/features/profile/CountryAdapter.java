package app.core.features.profile;

import android.content.Context;

import app.registration.country.CountrySpinnerAdapter;

/**
 * The countries of the profile details screen, each shown as "Name [ISO]".
 */
public class CountryAdapter extends CountrySpinnerAdapter {

	public CountryAdapter(Context context) {
		super(context);
	}
}
