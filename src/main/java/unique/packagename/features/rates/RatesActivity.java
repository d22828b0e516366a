/*
 * Shows call and SMS rates for a chosen country. onCreate wires a country spinner, two rate lists
 * with their section labels, and a RatesLoader that reports through a RatesLoadListener. The
 * spinner starts on the country whose ISO code is stored in the account settings, found by the
 * bracketed code in each adapter item, and falls back to the first entry. updateLabelVisibility
 * keeps each label in step with its list and needs both adapters to exist first.
 */
package unique.packagename.features.rates;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.callmama.rcs.R;

import app.core.BaseActivity;
import app.core.features.rates.CountrySelectionListener;
import app.core.features.rates.RatesAdapter;
import app.core.features.rates.RatesLoadListener;
import app.core.features.rates.RatesLoader;
import app.registration.country.CountrySpinnerAdapter;
import app.settings.callbacks.AppSettings;

import unique.packagename.VippieApplication;
import unique.packagename.widget.LinearListView;

public class RatesActivity extends BaseActivity {

    public Context context;
    public CountrySpinnerAdapter countryAdapter;
    public RatesLoader ratesHelper;

    public RatesAdapter smsRatesAdapter;
    public LinearListView smsRatesList;
    public TextView smsRatesLabel;

    public RatesAdapter callRatesAdapter;
    public LinearListView callRatesList;
    public TextView callRatesLabel;

    public Spinner countrySpinner;
    public ProgressBar progressBar;
    public Handler handler = new Handler();
    public String country = "";
    public int pendingIndex = 0;
    public boolean firstLoad = true;

    /**
     * Hides a section header while its adapter has no rows, so an empty list leaves no label on
     * screen. Both adapters must be non-null, which holds only after onCreate has created them.
     */
    public final void updateLabelVisibility() {
        if (callRatesAdapter.isEmpty())
            callRatesLabel.setVisibility(View.GONE);
        else
            callRatesLabel.setVisibility(View.VISIBLE);

        if (smsRatesAdapter.isEmpty())
            smsRatesLabel.setVisibility(View.GONE);
        else
            smsRatesLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.account_rates);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rates_activity);
        context = this;

        callRatesLabel = (TextView) findViewById(R.id.rates_call_rates);
        smsRatesLabel = (TextView) findViewById(R.id.rates_sms_rates);
        countrySpinner = (Spinner) findViewById(R.id.rates_country_spiner);

        callRatesList = (LinearListView)findViewById(R.id.rates_cr);
        smsRatesList = (LinearListView)findViewById(R.id.rates_sr);

        countryAdapter = new CountrySpinnerAdapter(this);

        countrySpinner.setOnItemSelectedListener(new CountrySelectionListener(this));

        countrySpinner.setAdapter(countryAdapter);

        AppSettings settings = (AppSettings) VippieApplication.getAccount();
        String countryIsCodeFromSettings = "";
        // Any failure while reading the stored ISO code, such as a missing entry, leaves the empty
        // default, and the spinner then starts at index 0.
        try {
            countryIsCodeFromSettings = settings.preferences.entries.get("settings_key_country_iso").value;
        } catch (Exception e) {
            // a missing setting leaves the country empty
        }
        int index = 0;
        // Linear search for the first item whose text contains the code in brackets. For a stored
        // code "US" the loop stops at the first item containing "[US]".
        if (!countryIsCodeFromSettings.equals("")) {
            while (index < countryAdapter.countryNames.length) {
                String item = countryAdapter.getItem(index).toString();
                if (item.contains("[" + countryIsCodeFromSettings + "]")) {
                    break;
                }
                index++;
            }
            // With no match the loop ends with index equal to the array length, which is not a
            // valid position, so the first entry is used instead.
            if (index >= countryAdapter.countryNames.length) {
                index = 0;
            }
        }
        // The second argument animates the spinner to the chosen entry.
        countrySpinner.setSelection(index, true);

        progressBar = (ProgressBar)findViewById(R.id.rates_country_progress);

        callRatesAdapter = new RatesAdapter(this);
        callRatesList.setAdapter(callRatesAdapter);

        smsRatesAdapter = new RatesAdapter(this);
        smsRatesList.setAdapter(smsRatesAdapter);
        // Runs once both adapters are attached, so each label matches its list's initial contents.
        updateLabelVisibility();

        RatesLoadListener listener = new RatesLoadListener(this);
        ratesHelper = new RatesLoader(this);
        // The loader is created last, after every view and adapter in this screen exists, and gets
        // its listener through the public field.
        ratesHelper.listener = listener;
    }
}
