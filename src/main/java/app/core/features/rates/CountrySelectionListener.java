package app.core.features.rates;

import android.view.View;
import android.widget.AdapterView;

import unique.packagename.features.rates.RatesActivity;

/**
 * Loads the rates of the country picked in the spinner, showing the progress bar until they
 * come.
 */
public class CountrySelectionListener implements AdapterView.OnItemSelectedListener {

    public final RatesActivity activity;

    public CountrySelectionListener(RatesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String iso = activity.countryAdapter.getIsoAt(position);
        if (iso == null) {
            return;
        }
        activity.pendingIndex = position;
        activity.country = iso;
        activity.firstLoad = false;
        if (activity.progressBar != null) {
            activity.progressBar.setVisibility(View.VISIBLE);
        }
        if (activity.ratesHelper != null) {
            activity.ratesHelper.load(iso);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
