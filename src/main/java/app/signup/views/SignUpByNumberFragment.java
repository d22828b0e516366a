/*
 * Shows the phone number entry screen. It inflates the layout, wires the continue, email, terms
 * and privacy listeners, fills the country spinner and preselects the SIM's country. It also
 * pre-fills the number field with the device's line number minus its country dial code. The
 * spinner, adapter and field are public because the listeners read them directly.
 */
package app.signup.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.callmama.rcs.R;

import app.registration.country.CountrySpinnerAdapter;

public class SignUpByNumberFragment extends Fragment {

    /**
     * These three fields are set in onViewCreated and are null before it runs.
     * ContinueClickListener reads all of them.
     */
    public Spinner countrySpinner;
    public CountrySpinnerAdapter countryAdapter;
    public EditText phoneNumberField;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sign_up_by_number_fragment, container, false);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.button_continue).setOnClickListener(new ContinueClickListener(this));
        ((TextView)view.findViewById(R.id.sign_up_login_with_email)).setOnClickListener(new EmailLoginClickListener(this));
        view.findViewById(R.id.sign_up_terms).setOnClickListener(new TermsClickListener(this));
        view.findViewById(R.id.sign_up_privacy).setOnClickListener(new PrivacyClickListener(this));

        countrySpinner = view.findViewById(R.id.country_spinner);
        countryAdapter = new CountrySpinnerAdapter(getActivity());
        countrySpinner.setAdapter(countryAdapter);
        // The SIM's country ISO picks the starting spinner position. Passing false to setSelection
        // jumps there without animation.
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        int position = countryAdapter.indexOfCountry(tm.getSimCountryIso());
        countrySpinner.setSelection(position, false);

        phoneNumberField = view.findViewById(R.id.phone_number);
        TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String number;
        // getLine1Number can throw SecurityException when the phone permission is missing. The
        // catch treats that like having no number, which leaves the field empty.
        try {
            number = tMgr.getLine1Number();
        } catch (SecurityException e) {
            number = null;
        }
        String iso = tMgr.getSimCountryIso();
        // look up the dial code of the SIM's country
        String dialCode = "";
        // Finds the adapter entry whose text holds the ISO in brackets, so an ISO "de" matches an
        // entry containing "[de]". The dial code is parsed from that entry and stays "" if nothing
        // matches.
        if (!iso.equals("")) {
            for (String entry : countryAdapter.countryNames) {
                if (entry.contains("[" + iso + "]")) {
                    dialCode = countryAdapter.parseDialCode(entry);
                    break;
                }
            }
        }
        String result = "";
        // Example: "+4915112345678" with dial code "49" becomes "4915112345678", then
        // "15112345678". With an empty dial code, startsWith("") is true and replaceFirst leaves
        // the number unchanged.
        if(number!=null && !"".equals(iso)){
            String tmp = number.replace("+", "");
            result = tmp;
            if(tmp.startsWith(dialCode)){
                result = tmp.replaceFirst(dialCode, "");
            }
        }
        phoneNumberField.setText(result);
    }
}
