/*
 * When the password field loses focus, applies the length rule through isPasswordValid and sets or
 * clears an inline error on that field.
 */
package app.signup.views;

import android.view.View;

import com.callmama.rcs.R;

import unique.packagename.registration.signup.data.RegistrationParameters;

public class PasswordFocusListener implements View.OnFocusChangeListener{
    public final SignUpByUsernameFragment fragment;

    public PasswordFocusListener(SignUpByUsernameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            RegistrationParameters parameters = SignUpByUsernameFragment.collectParameters(fragment, false);
            // showError false stops isPasswordValid from showing a toast, so the inline error set
            // below is the only feedback.
            boolean passwordValid = fragment.isPasswordValid(parameters.password, false);
            if (!passwordValid) {
                fragment.passwordField.setError(fragment.getString(R.string.registration_password_bad));
            } else {
                fragment.passwordField.setError(null);
            }
        }
    }
}
