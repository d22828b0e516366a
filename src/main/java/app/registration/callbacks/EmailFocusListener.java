/*
 * Reacts to focus changes on the login field. On losing focus it picks the country from a typed
 * phone number and validates the entry; on gaining focus it switches the view to state 2.
 */
package app.registration.callbacks;

import android.text.TextUtils;
import android.view.View;

import app.registration.country.PhoneNumberHelper;

public class EmailFocusListener implements View.OnFocusChangeListener {

    private final LoginFragment fragment;

    public EmailFocusListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        //Refresh username number
        if (!hasFocus && fragment.isNumericLogin()) {

            //Detect country from the number
            PhoneNumberHelper.PhoneCountry countryDetected = fragment.detectCountry(fragment.emailField.getText().toString());

            if (countryDetected != null) {
                //Select country automatically
                int pos = fragment.findCountryIndex(countryDetected.getPrefixDigits());
                // The true argument asks the spinner to animate the jump to the detected country.
                fragment.countrySpinner.setSelection(pos, true);
            }
        }

        // Empty fields are skipped, so leaving a blank field raises no error when focus moves
        // away.
        if (!hasFocus && !TextUtils.isEmpty(fragment.emailField.getText().toString())) {
            fragment.validateEmail();
        }

        if (v.hasFocus()) {
            fragment.viewState.setState(2);
        }
    }
}
