/*
 * Turns the form on SignUpByNumberFragment into a RegistrationNumber and asks SignUpActivity to
 * verify it, or puts an error on the number field. It reads the fragment's public spinner, adapter
 * and field directly, so it only works once onViewCreated has set them.
 */
package app.signup.views;

import android.content.Context;
import android.view.View;

import com.callmama.rcs.R;

import app.registration.country.PhoneNumberHelper;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class ContinueClickListener implements View.OnClickListener {

    public final SignUpByNumberFragment fragment;

    public ContinueClickListener(SignUpByNumberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The ISO and dial code both come from the selected spinner position. The dial code is
        // also passed to normalizeNumber along with the typed text.
        RegistrationNumber registrationNumber = new RegistrationNumber(
                fragment.countryAdapter.getIsoAt(fragment.countrySpinner.getSelectedItemPosition()),
                fragment.countryAdapter.getDialCode(fragment.countrySpinner.getSelectedItemPosition()),
                PhoneNumberHelper.normalizeNumber(
                        fragment.phoneNumberField.getText().toString(),
                        fragment.countryAdapter.getDialCode(fragment.countrySpinner.getSelectedItemPosition())
                )
        );
        // Both bounds are inclusive, so a rawNumber of 5 or 15 characters passes and one of 4 or
        // 16 shows the error.
        boolean isNumberLengthOK = registrationNumber.rawNumber.length() >= 5 && registrationNumber.rawNumber.length() <= 15;
        if (isNumberLengthOK) {
            // If the host is not a SignUpActivity, a valid number leads to no request.
            if (fragment.getActivity() instanceof SignUpActivity) {
                ((SignUpActivity) fragment.getActivity()).requestVerification(registrationNumber);
            }
        } else {
            Context context = fragment.phoneNumberField.getContext();
            fragment.phoneNumberField.setError(context.getString(R.string.registration_wrong_number_length));
        }
    }
}
