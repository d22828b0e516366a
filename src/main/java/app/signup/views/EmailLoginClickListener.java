/*
 * Skips phone entry and asks SignUpActivity to show its registration fragment with every value
 * blank: empty RegistrationParameters and an empty RegistrationNumber.
 */
package app.signup.views;

import android.view.View;

import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

public class EmailLoginClickListener implements View.OnClickListener {

    public final SignUpByNumberFragment fragment;

    public EmailLoginClickListener(SignUpByNumberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // If the host is not a SignUpActivity, the click does nothing.
        if (fragment.getActivity() instanceof SignUpActivity) {
            RegistrationParameters registrationParameters = new RegistrationParameters("","", "", "");
            ((SignUpActivity)fragment.getActivity()).showRegistrationFragment(registrationParameters, new RegistrationNumber("", ""));
        }
    }
}
