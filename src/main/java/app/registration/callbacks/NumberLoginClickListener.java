/*
 * Starts the sign-up of the id RegistrationFragment when its button is tapped. The form is
 * refreshed, parameters are built with true as the second argument, and SignUpByIdThread runs with
 * an empty RegistrationNumber.
 */
package app.registration.callbacks;

import android.view.View;

import unique.packagename.registration.id.RegistrationFragment;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import app.registration.signup.SignUpByIdThread;

public class NumberLoginClickListener implements View.OnClickListener {

    private final RegistrationFragment fragment;

    public NumberLoginClickListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        RegistrationFragment.refresh(fragment);
        RegistrationParameters registrationParameters = RegistrationFragment.buildParameters(fragment, true);

        // When isEmailRegister is false, the click starts nothing.
        if (registrationParameters.isEmailRegister) {
            new SignUpByIdThread(fragment.registrationHandler, registrationParameters, new RegistrationNumber()).start();
        }
    }
}
