package app.registration.callbacks;

import android.app.ProgressDialog;
import android.view.View;

import com.callmama.rcs.R;

import app.registration.signup.LogInByIdThread;
import app.registration.signup.ResendCodeThread;
import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class LoginClickListener implements View.OnClickListener {

    private final LoginFragment fragment;

    public LoginClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.hideKeyboard();

        String account = fragment.emailField.getText().toString();
        String password = fragment.passwordField.getText().toString();

		/* Validate the sign up data */
        // A phone number (digits only) is no e-mail address and logs in by SMS code instead.
        boolean emailValid = fragment.isNumericLogin() || fragment.validateEmail();
        // Passes only if the login is a phone number or a valid email, and either the password is
        // non-empty or the entry is numeric.
        boolean validationError = (fragment.validatePassword() || fragment.isNumericLogin()) && emailValid;

        if (validationError) {
            // Add the ISO and intl code to the signup data
            String countryCode = fragment.getSelectedDialCode();
            String countryIso = fragment.getSelectedIso();

            boolean numberLogin = fragment.isNumericLogin();

            // Kept on the fragment so the flow callbacks can dismiss it whatever the outcome.
            fragment.progressDialog = ProgressDialog.show(fragment.activity, fragment.getText(R.string.profile_progress_title), fragment.getText(R.string.registration_loging_in));

            // A numeric entry is treated as a phone number. It is normalised with the selected
            // dial code and a code is requested. Otherwise the entry is sent as an id with its
            // password, together with the selected country.
            if (numberLogin) {
                //Normalize number
                String vippieNumber = RegistrationFragment.normalizeNumber(account, countryCode);

                //Set number
                fragment.registrationNumber = new RegistrationNumber(countryIso,
                        countryCode, vippieNumber);

                new ResendCodeThread(fragment.registrationManager, fragment.registrationNumber).start();
            } else {
                RegistrationNumber signupNumber = new RegistrationNumber(countryIso, countryCode);
                new LogInByIdThread(fragment.registrationPresenter, account, password, fragment.getActivity(), signupNumber).start();
            }
        }
    }
}
