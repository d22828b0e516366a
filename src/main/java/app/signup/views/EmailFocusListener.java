/*
 * When the email field loses focus, checks its text with isValidEmail and sets or clears an inline
 * error on that field.
 */
package app.signup.views;

import android.view.View;

import com.callmama.rcs.R;

import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.service.cloud.MyFirebaseMessagingService;

public class EmailFocusListener implements View.OnFocusChangeListener {

    public final SignUpByUsernameFragment fragment;

    public EmailFocusListener(SignUpByUsernameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            // Validation is off here, so only this field's check runs and no toast is shown; the
            // other fields are read but ignored.
            RegistrationParameters parameters = SignUpByUsernameFragment.collectParameters(fragment, false);
            boolean emailValid = MyFirebaseMessagingService.PushHelpers.isValidEmail(parameters.email);
            if (!emailValid) {
                fragment.emailField.setError(fragment.getString(R.string.registration_invalid_email));
            } else {
                fragment.emailField.setError(null);
            }
        }
    }
}
