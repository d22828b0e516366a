package app.core.features.did;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.callmama.rcs.R;

import java.util.List;

import unique.packagename.features.did.DidActivity;

/**
 * Shows what NumbersLoader brings: the account's numbers in the numbers list, and the countries
 * offered in the buy section's country spinner. Called on the screen's thread.
 */
public class NumbersLoaderListener {

    public final DidActivity activity;

    public NumbersLoaderListener(DidActivity activity) {
        this.activity = activity;
        OrderFlow.of(activity);
    }

    public void onNumbersLoaded(List<DidRepository.DidNumber> numbers) {
        if (activity.numbersAdapter == null) {
            activity.numbersAdapter = new NumbersAdapter(activity);
            activity.numbersList.setAdapter(activity.numbersAdapter);
        }
        activity.numbersAdapter.setNumbers(numbers);
        activity.numbersSection.setVisibility(numbers.isEmpty() ? View.GONE : View.VISIBLE);
        activity.canEdit = !numbers.isEmpty();
        activity.supportInvalidateOptionsMenu();
    }

    public void onCountriesLoaded(List<DidRepository.Country> countries) {
        ArrayAdapter<DidRepository.Country> adapter = new ArrayAdapter<DidRepository.Country>(activity,
                android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity.countrySpinner.setAdapter(adapter);
    }

    public void onError(DidRepository.DidException e) {
        if (!activity.isFinishing()) {
            Toast.makeText(activity, R.string.plan_info_cannot_connect_with_server, Toast.LENGTH_LONG).show();
        }
    }
}
