/*
 * When the confirm-password field loses focus, compares it with the password field and sets or
 * clears an inline error on the confirmation field.
 */
package app.signup.views;

import android.view.View;

import com.callmama.rcs.R;

import unique.packagename.registration.signup.data.RegistrationParameters;

public class ConfirmPasswordFocusListener implements View.OnFocusChangeListener{
    public final SignUpByUsernameFragment fragment;

    public ConfirmPasswordFocusListener(SignUpByUsernameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            // false skips full validation, so no toast appears while moving between fields.
            RegistrationParameters parameters = SignUpByUsernameFragment.collectParameters(fragment, false);
            // Exact, case-sensitive match; two empty fields count as matching and clear the error.
            boolean passwordsMatch = parameters.password.equals(parameters.passwordConfirmation);
            if (!passwordsMatch) {
                fragment.confirmPasswordField.setError(fragment.getString(R.string.registration_password_not_match));
            } else {
                fragment.confirmPasswordField.setError(null);
            }
        }
    }
}
