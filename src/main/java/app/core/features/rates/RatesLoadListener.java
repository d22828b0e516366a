package app.core.features.rates;

import android.view.View;
import android.widget.Toast;

import com.callmama.rcs.R;

import java.util.List;

import unique.packagename.features.rates.RatesActivity;

/**
 * Puts loaded rates into the screen's two lists. A reply for a country that is no longer the
 * chosen one is dropped.
 */
public class RatesLoadListener {

    public final RatesActivity activity;

    public RatesLoadListener(RatesActivity activity) {
        this.activity = activity;
    }

    public void onRatesLoaded(String countryIso, List<RatesLoader.Rate> callRates, List<RatesLoader.Rate> smsRates) {
        if (!countryIso.equals(activity.country)) {
            return;
        }
        activity.progressBar.setVisibility(View.GONE);
        activity.callRatesAdapter.setRates(callRates);
        activity.smsRatesAdapter.setRates(smsRates);
        activity.updateLabelVisibility();
    }

    public void onRatesFailed(String countryIso) {
        if (!countryIso.equals(activity.country)) {
            return;
        }
        activity.progressBar.setVisibility(View.GONE);
        if (!activity.isFinishing()) {
            Toast.makeText(activity, R.string.plan_info_cannot_connect_with_server, Toast.LENGTH_LONG).show();
        }
    }
}
